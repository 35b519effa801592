/*
 * Builds a cancellable help dialog from an inflated layout with a single Close button and returns
 * it unshown; the caller must call show() on the result.
 */
package com.meldevia.alldone.ui.focus.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import com.meldevia.alldone.R

class FocusHelpDialog(context: Context) : AlertDialog(context) {

    /**
     * The class instance itself is never shown; only the dialog created here carries the title,
     * view and button.
     */
    fun showAlertDialog(): AlertDialog {
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_focus_help, null)

        dialog.apply {
            setCancelable(true)
            setTitle(context.getString(R.string.focus_help_title))

            setButton(
                BUTTON_NEGATIVE,
                context.getString(R.string.close)
            ) { _: DialogInterface, _: Int ->
                dismiss()
            }
        }

        dialog.setView(view)
        return dialog

    }
}
