/*
 * Builds a cancellable confirmation dialog for a finished focus period and returns it without
 * showing it, so the caller must call show() on the result. The positive button runs
 * positiveClicked and then closes the dialog, while Cancel only closes it.
 */
package com.meldevia.alldone.ui.focus.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import com.meldevia.alldone.R

class FocusDoneDialog(context: Context) : AlertDialog(context) {

    var positiveClicked: (() -> Unit)? = null

    /**
     * The flag only picks which body string the inflated text view shows; false, the default,
     * gives the regular body text.
     */
    fun showAlertDialog(isPreviousText: Boolean = false): AlertDialog {
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_focus_done, null)
        val bodyText = view.findViewById<AppCompatTextView>(R.id.focus_done_body)

        dialog.apply {
            setCancelable(true)
            setTitle(context.getString(R.string.focus_done_title))
            setButton(
                BUTTON_POSITIVE,
                context.getString(R.string.focus_done_positive)
            ) { _: DialogInterface, _: Int ->
                positiveClicked?.invoke()
                dismiss()
            }
            setButton(
                BUTTON_NEGATIVE,
                context.getString(R.string.cancel)
            ) { _: DialogInterface, _: Int ->
                dismiss()
            }
        }

        if (isPreviousText)
            bodyText.setText(R.string.focus_done_body_prev)
        else
            bodyText.setText(R.string.focus_done_body)

        dialog.setView(view)
        return dialog

    }
}
