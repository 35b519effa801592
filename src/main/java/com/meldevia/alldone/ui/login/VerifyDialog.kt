/*
 * Builds a rounded verify dialog from the dialog_verify layout. Each tap on its three controls
 * passes a VERIFY_ code to the caller's callback. showAlertDialog creates a new dialog and returns
 * it without showing it, so the caller must show it and decide whether to close it.
 */
package com.meldevia.alldone.ui.login

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce

/**
 * The callback receives one of these codes, so the three values must stay distinct.
 */
const val VERIFY_BTN_CLICKED = 0
const val VERIFY_RESEND_CLICKED = 1
const val VERIFY_CLOSE_CLICKED = 2

class VerifyDialog(
    context: Context,
    isVerifyClicked: (Int) -> Unit
):AlertDialog(context) {

    var verifiedClicked: ((Int) -> Unit)? = isVerifyClicked

    /**
     * Each call inflates a new view and builds a new dialog. With the default false, back presses
     * and outside taps do not close it.
     */
    fun showAlertDialog(isCancellable:Boolean = false) :AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner) // Use custom theme
        val dialog: AlertDialog = builder.create()
        val inflater =  LayoutInflater.from(context)

    val dialogView = inflater.inflate(R.layout.dialog_verify, null)
    dialog.setCancelable(isCancellable)
    dialog.setView(dialogView)

    val loginBtn = dialogView.findViewById<View>(R.id.verify_button) as MaterialButton
    val closeBtn = dialogView.findViewById<View>(R.id.verify_close) as AppCompatImageView
    val resendEmail = dialogView.findViewById<View>(R.id.resend_email) as AppCompatTextView

        // These handlers only forward a code to the callback.
        loginBtn.clickDebounce {
            verifiedClicked?.invoke(VERIFY_BTN_CLICKED)
        }

        resendEmail.clickDebounce {
            verifiedClicked?.invoke(VERIFY_RESEND_CLICKED)
        }

        closeBtn.clickDebounce {
            verifiedClicked?.invoke(VERIFY_CLOSE_CLICKED)
        }



    return dialog
}
}
