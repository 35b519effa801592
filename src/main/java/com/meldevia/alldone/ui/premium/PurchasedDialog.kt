/*
 * Builds the premium welcome dialog from a builder using the rounded-corner style, inflating the
 * welcome layout into it. showAlertDialog only configures and returns a new dialog, so the caller
 * must still show it. Both the button and the close icon run the stored callback before
 * dismissing.
 */
package com.meldevia.alldone.ui.premium

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.button.MaterialButton
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce

class PurchasedDialog(context: Context, isPositiveClicked: () -> Unit) : AlertDialog(context) {

    /**
     * Mutable and nullable, and read only when a click happens, so it can be replaced or cleared
     * after construction.
     */
    var callback: (() -> Unit)? = isPositiveClicked

    fun showAlertDialog() : AlertDialog {

        val builder = AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_premium_welcome, null);

        dialog.setCancelable(true)
        dialog.setView(view);

        val close: AppCompatImageView = view.findViewById(R.id.premium_welcome_close)
        val btn: MaterialButton = view.findViewById(R.id.premium_welcome_button)

        btn.clickDebounce {
            callback?.invoke()
            dialog.dismiss()
        }

        // Closing is handled like the main button, so dismissing via the icon also fires the
        // callback.
        close.clickDebounce {
            callback?.invoke()
            dialog.dismiss()
        }
        return dialog
    }
}
