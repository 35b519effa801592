/*
 * Shows a dialog that asks for a new email and the current password, keeps both inputs in fields
 * through text watchers, and checks them when Save is pressed. The callback only runs when every
 * check passes; otherwise an inline error is set and the dialog stays open. An isYellow flag
 * switches the tint of both input boxes between two theme colours.
 */
package com.meldevia.alldone.ui.profile.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.meldevia.alldone.R
import timber.log.Timber

/**
 * isPositiveClicked is called with the current password first and the new email second.
 */
class ChangeEmailDialog(
    context: Context,
    isPositiveClicked: (
        currentPassword: String,
        newEmail: String,
    ) -> Unit
) : AlertDialog(context) {

    /**
     * Set once in init from the constructor argument; the nullable type is why the call site uses
     * a safe call.
     */
    private var positiveClicked: ((
        currentPassword: String,
        newEmail: String,
    ) -> Unit)? = null

    /**
     * Both values stay null until the user first types in the matching field, so an untouched
     * field fails validation the same way an empty one does.
     */
    private var currentPassword: String? = null
    private var newEmail: String? = null

    init {
        positiveClicked = isPositiveClicked
    }

    /**
     * Assigned inside showAlertDialog; the click handlers read them only after the dialog is
     * shown, and any earlier access would throw UninitializedPropertyAccessException.
     */
    private lateinit var newEmailLayout: TextInputLayout
    private lateinit var currentPasswordLayout: TextInputLayout

    fun showAlertDialog(isYellow: Boolean): AlertDialog {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner)
        val alertDialog = builder.create()
        // Button handlers are replaced once shown so that failed validation keeps the dialog open
        alertDialog.setOnShowListener {
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Checks run in a fixed order and stop at the first failure: email format, then an
                // empty password, then password length. So an invalid email with an empty password
                // only marks the email box.
                if (newEmail.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(newEmail!!).matches()) {
                    newEmailLayout.error = alertDialog.context.getString(R.string.error_email_is_not_valid)
                    return@setOnClickListener
                }
                if (currentPassword.isNullOrEmpty()) {
                    currentPasswordLayout.error = alertDialog.context.getString(R.string.error_password_empty)
                    return@setOnClickListener
                }
                // Length counts characters, so "abc123" (6) gets the too-short error, while any
                // password of 8 or more characters passes.
                if (currentPassword!!.length < 8) {
                    currentPasswordLayout.error = alertDialog.context.getString(R.string.error_password_too_short)
                    return@setOnClickListener
                }
                // The elvis defaults only satisfy the non-null parameter types; by this point both
                // values have passed the non-empty checks.
                positiveClicked?.invoke(currentPassword ?: "", newEmail ?: "")
                alertDialog.dismiss()
            }
            val buttonN = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonN.setOnClickListener {
                Timber.i("ChangeEmailDialog: Negative btn clicked")
                alertDialog.dismiss()
            }
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_change_email, null)
        alertDialog.setCancelable(true)
        alertDialog.setTitle(context.getString(R.string.change_email))
        // This placeholder listener only makes AlertDialog create the Save button so that
        // getButton can return it in the show listener.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.save)
        ) { _, _ -> }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.cancel)
        ) { _, _ ->
            dismiss()
        }
        alertDialog.setView(view)

        newEmailLayout = view.findViewById(R.id.change_email_input)
        currentPasswordLayout = view.findViewById(R.id.change_current_input)
        val newEmailEditText = view.findViewById<TextInputEditText>(R.id.change_email_edit_text)
        val currentPasswordEditText = view.findViewById<TextInputEditText>(R.id.change_current_edit_text)

        // Each keystroke clears the box's error and copies the full text into the field, so an
        // error message disappears as soon as the user edits that box.
        currentPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentPasswordLayout.error = null
                currentPassword = currentPasswordEditText.text.toString()
            }

            override fun afterTextChanged(s: Editable?) {}

        })
        newEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                newEmailLayout.error = null
                newEmail = newEmailEditText.text.toString()
            }

            override fun afterTextChanged(s: Editable?) {}

        })
        // The same colour is used for the background tint, box stroke and hint of both inputs, so
        // the two boxes always match.
        val colorStateList =
            ColorStateList.valueOf(ContextCompat.getColor(context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary))
        ViewCompat.setBackgroundTintList(newEmailLayout, colorStateList)
        newEmailLayout.boxStrokeColor = ContextCompat.getColor(context, if (isYellow) R.color.colorPrimaryYellowDark
        else R.color.colorPrimary)
        newEmailLayout.hintTextColor = colorStateList
        ViewCompat.setBackgroundTintList(currentPasswordLayout, colorStateList)
        currentPasswordLayout.boxStrokeColor = ContextCompat.getColor(context, if (isYellow) R.color.colorPrimaryYellowDark
        else R.color.colorPrimary)
        currentPasswordLayout.hintTextColor = colorStateList
        return alertDialog
    }
}
