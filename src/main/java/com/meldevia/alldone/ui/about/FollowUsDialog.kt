/*
 * Builds a rounded-corner follow-us dialog whose three buttons report a numeric id through a
 * callback. showAlertDialog creates a separate AlertDialog from a Builder, inflates
 * dialog_follow_us into it and returns it unshown, so the caller must call show(). This outer
 * instance serves as the cancel button's listener and holds followUsCallback, which the button
 * lambdas read when clicked.
 */
package com.meldevia.alldone.ui.about

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import com.google.android.material.button.MaterialButton
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import timber.log.Timber

class FollowUsDialog(context: Context, callback: (id: Int) -> Unit) :
    AlertDialog(context), DialogInterface.OnClickListener {

    /**
     * Read at each click, so setting it to null silences the buttons without rebuilding the
     * dialog.
     */
    var followUsCallback: ((id: Int) -> Unit)? = callback

    fun showAlertDialog(): AlertDialog {
        val adb = AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner).create()
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_follow_us, null)
        adb.apply {
            setCancelable(true)
            setTitle(R.string.follow_us)
            setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this@FollowUsDialog)
            setView(view)
        }

        val followUsFb = view.findViewById<MaterialButton>(R.id.follow_us_facebook)
        val followUsInstagram = view.findViewById<MaterialButton>(R.id.follow_us_instagram)
        val followUsTw = view.findViewById<MaterialButton>(R.id.follow_us_twitter)

        // Ids are fixed by button: 0 for follow_us_facebook, 1 for follow_us_instagram, 2 for
        // follow_us_twitter.
        followUsFb.clickDebounce {
            followUsCallback?.invoke(0)
        }
        followUsInstagram.clickDebounce {
            followUsCallback?.invoke(1)
        }
        followUsTw.clickDebounce {
            followUsCallback?.invoke(2)
        }
        return adb
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            BUTTON_NEGATIVE -> Timber.i("FollowUsDialog: Negative btn clicked")
        }
        dismiss()
    }
}
