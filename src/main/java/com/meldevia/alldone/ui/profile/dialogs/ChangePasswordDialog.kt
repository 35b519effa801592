/*
 * Shows a change-password form with three fields and passes the current and new password to a
 * caller-supplied callback only after its checks pass. showAlertDialog builds a separate
 * AlertDialog from a Builder, inflates the layout, stores the three TextInputLayouts in fields and
 * attaches watchers that copy each field's text into a String field. Its show listener then calls
 * onDialogShown, which replaces the button handlers so that a failed check keeps the dialog open.
 * The caller must show the returned dialog itself.
 */
package com.meldevia.alldone.ui.profile.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.meldevia.alldone.R
import timber.log.Timber

class ChangePasswordDialog(
    context: Context,
    isPositiveClicked: (String, String) -> Unit
) : AlertDialog(context) {

    /**
     * Receives the current password and the new password, in that order, once all checks in
     * onDialogShown have passed.
     */
    private var positiveClicked: ((String, String) -> Unit)? = isPositiveClicked

    /**
     * Each of these stays null until the user types in its field, and the isNullOrEmpty checks
     * treat null the same as an empty string.
     */
    private var currentPassword: String? = null
    private var newPassword: String? = null
    private var repeatPassword: String? = null

    /**
     * Assigned only inside showAlertDialog, so the watchers and onDialogShown depend on that
     * method having run first; reading these earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var currentPasswordLayout: TextInputLayout
    private lateinit var newPasswordLayout: TextInputLayout
    private lateinit var repeatPasswordLayout: TextInputLayout

    fun showAlertDialog(isYellow: Boolean): AlertDialog {
        val alertDialog = AlertDialog.Builder(
            context,
            R.style.StyleDialogRoundedCorner
        ).create().apply {
            // getButton only returns the buttons once the dialog is showing, so the real click
            // handlers are attached from this listener rather than during construction.
            setOnShowListener {
                onDialogShown(this, this@ChangePasswordDialog, it)
            }

            val factory = LayoutInflater.from(this@ChangePasswordDialog.context)
            val view: View = factory.inflate(R.layout.dialog_change_password, null)

            setCancelable(true)
            setTitle(this@ChangePasswordDialog.context.getString(R.string.change_password))
            // The empty handler only makes the button appear, because the default handler would
            // close the dialog on any click. onDialogShown later replaces it with a click listener
            // that runs the checks.
            setButton(
                DialogInterface.BUTTON_POSITIVE,
                this@ChangePasswordDialog.context.getString(R.string.save)
            ) { _, _ -> }

            // onDialogShown replaces this handler once the dialog is shown.
            setButton(
                DialogInterface.BUTTON_NEGATIVE,
                this@ChangePasswordDialog.context.getString(R.string.cancel)
            ) { _, _ ->
                this@ChangePasswordDialog.dismiss()
            }


            setView(view)

            currentPasswordLayout = view.findViewById<View>(R.id.change_current_input) as TextInputLayout
            newPasswordLayout = view.findViewById<View>(R.id.change_new_input) as TextInputLayout
            repeatPasswordLayout = view.findViewById<View>(R.id.change_repeat_input) as TextInputLayout

            val currentPasswordEditText = view.findViewById<View>(R.id.change_current_edit_text) as TextInputEditText
            val newPasswordEditText = view.findViewById<View>(R.id.change_new_edit_text) as TextInputEditText
            val repeatPasswordEditText = view.findViewById<View>(R.id.change_repeat_edit_text) as TextInputEditText

            currentPasswordEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // This reads the EditText directly rather than s and clears the field's error on
                // every keystroke, so a stale message disappears as soon as the user edits.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    currentPassword = currentPasswordEditText.text.toString()
                    currentPasswordLayout.error = null
                }
            })

            newPasswordEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    newPassword = newPasswordEditText.text.toString()
                    newPasswordLayout.error = null
                }
            })

            repeatPasswordEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    repeatPassword = repeatPasswordEditText.text.toString()
                    repeatPasswordLayout.error = null
                }
            })

            // The isYellow flag picks one colour, which is then applied as the background tint,
            // box stroke and hint colour of all three layouts.
            val strokeColor = ColorStateList.valueOf(
                ContextCompat.getColor(this@ChangePasswordDialog.context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary))

            ViewCompat.setBackgroundTintList(currentPasswordLayout, strokeColor)
            currentPasswordLayout.boxStrokeColor = ContextCompat.getColor(
                this@ChangePasswordDialog.context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary)
            currentPasswordLayout.setHintTextColor(strokeColor)

            ViewCompat.setBackgroundTintList(newPasswordLayout, strokeColor)
            newPasswordLayout.boxStrokeColor = ContextCompat.getColor(
                this@ChangePasswordDialog.context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary)
            newPasswordLayout.setHintTextColor(strokeColor)

            ViewCompat.setBackgroundTintList(repeatPasswordLayout, strokeColor)
            repeatPasswordLayout.boxStrokeColor = ContextCompat.getColor(
                this@ChangePasswordDialog.context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary)
            repeatPasswordLayout.setHintTextColor(strokeColor)
        }

        return alertDialog
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which sets that layout's
     * error and leaves the dialog open. For example, with current "a", new "b" and the repeat
     * field untouched, the first two checks pass and the third fails because "b" differs from
     * null. builder is this instance, and it supplies the callback.
     */
    private fun onDialogShown(
        alertDialog: AlertDialog,
        builder: ChangePasswordDialog,
        dialog: DialogInterface
    ) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener {
                if (currentPassword.isNullOrEmpty()) {
                    currentPasswordLayout.error = alertDialog.context.getString(
                        R.string.error_password_empty)
                    return@setOnClickListener
                }

                if (newPassword.isNullOrEmpty()) {
                    newPasswordLayout.error = alertDialog.context.getString(
                        R.string.error_password_empty)
                    return@setOnClickListener
                }

                // The repeat field is never checked for emptiness on its own, because by this
                // point newPassword is non-empty, so an empty or null repeatPassword always fails
                // this equality check.
                if (newPassword != repeatPassword) {
                    Timber.i("EditProfileDialog: Passwords not matching")
                    repeatPasswordLayout.error = alertDialog.context.getString(
                        R.string.no_match_passwords)
                    return@setOnClickListener
                }

                // Both values are non-empty by now, so the empty-string fallbacks are never used
                // here. They are needed only because the var fields cannot be smart-cast to
                // non-null.
                builder.positiveClicked?.invoke(currentPassword ?: "", newPassword ?: "")

                // The callback runs before the dialog closes.
                alertDialog.dismiss()
            }

        // The Cancel button just closes the shown dialog without calling the callback.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setOnClickListener {
                Timber.i("EditProfileDialog: Negative btn clicked")
                alertDialog.dismiss()
            }
    }
}
