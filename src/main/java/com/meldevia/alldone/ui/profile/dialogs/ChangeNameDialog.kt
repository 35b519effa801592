/*
 * Shows a dialog for editing the display name, prefilled with the current name, and passes the
 * edited text to a callback when Save is pressed. A text watcher keeps newName in step with the
 * field and clears its error, and an empty name sets an inline error and keeps the dialog open. An
 * isYellow flag picks the tint of the input box.
 */
package com.meldevia.alldone.ui.profile.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.meldevia.alldone.R

class ChangeNameDialog(
    context: Context,
    isPositiveClicked: (name: String) -> Unit
) : AlertDialog(context) {

    /**
     * Set once in init from the constructor argument and called only when the name is non-empty.
     */
    private var positiveClicked: ((name: String) -> Unit)? = null

    private var newName: String? = null

    init {
        positiveClicked = isPositiveClicked
    }

    private lateinit var newNameLayout: TextInputLayout

    fun showAlertDialog(currentName: String, isYellow: Boolean): AlertDialog {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner)
        val alertDialog = builder.create()
        // Button handlers are replaced once shown so that failed validation keeps the dialog open
        alertDialog.setOnShowListener {
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Any non-empty name is accepted, including an unchanged one; with currentName
                // "Ana" and no edits, Save calls the callback with "Ana".
                if (newName?.isNotEmpty() == true) {
                    positiveClicked?.invoke(newName ?: "")
                    alertDialog.dismiss()
                } else {
                    // Reached only when newName is null or empty; the name_changed message applies
                    // when currentName equals that value, otherwise the empty-name message is
                    // shown.
                    if (currentName == newName){
                        newNameLayout.error = alertDialog.context.getString(R.string.name_changed)
                    } else {
                        newNameLayout.error =
                            alertDialog.context.getString(R.string.error_full_name_empty)
                    }
                }
            }
            // Cancel only closes the dialog; no callback is invoked and the typed text is dropped.
            val buttonN = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonN.setOnClickListener {
                alertDialog.dismiss()
            }
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_change_name, null)
        alertDialog.setCancelable(true)
        alertDialog.setTitle(context.getString(R.string.change_name))
        alertDialog.setView(view)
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

        newNameLayout = view.findViewById(R.id.change_name_input)
        val newNameEditText = view.findViewById<TextInputEditText>(R.id.change_name_edit_text)

        // isYellow chooses colorPrimaryYellowDark, otherwise colorPrimary, for the tint, stroke
        // and hint of the name box.
        val colorStateList =
            ColorStateList.valueOf(ContextCompat.getColor(context, if (isYellow) R.color.colorPrimaryYellowDark else R.color.colorPrimary))
        ViewCompat.setBackgroundTintList(newNameLayout, colorStateList)
        newNameLayout.boxStrokeColor = ContextCompat.getColor(
            context, if (isYellow) R.color.colorPrimaryYellowDark
        else R.color.colorPrimary)
        newNameLayout.hintTextColor = colorStateList


        // The watcher is attached after setText, so newName is taken from the prefilled name
        // directly.
        newNameEditText.setText(currentName)
        newName = currentName
        // From here on every edit clears the error and replaces newName with the full current
        // text, so clearing the box makes newName empty.
        newNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                newNameLayout.error = null
                newName = newNameEditText.text.toString()
            }

            override fun afterTextChanged(s: Editable?) {}

        })
        return alertDialog
    }
}
