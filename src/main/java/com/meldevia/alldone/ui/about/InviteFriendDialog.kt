/*
 * Shows an invite link in a read-only field and copies it to the clipboard when the positive
 * button is pressed. showAlertDialog builds and returns an unshown rounded-corner AlertDialog and
 * records the link in inviteLink. onClick, registered on this instance for both buttons, later
 * reads that field, so showAlertDialog must run first. After a copy the onLinkClicked callback
 * fires, and either button ends in dismiss().
 */
package com.meldevia.alldone.ui.about

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.meldevia.alldone.R
import timber.log.Timber

class InviteFriendDialog(context: Context, callback: () -> Unit) :
    AlertDialog(context), DialogInterface.OnClickListener {
    /**
     * Null until showAlertDialog runs; onClick copies whatever value it holds at that moment.
     */
    private var inviteLink: String? = null
    var onLinkClicked: (() -> Unit)? = callback

    fun showAlertDialog(link: String): AlertDialog {
        val adb = Builder(context, R.style.StyleDialogRoundedCorner).create()
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_invite, null)
        adb.apply {
            setCancelable(true)
            setTitle(R.string.invite_title)
            setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this@InviteFriendDialog)
            setButton(BUTTON_POSITIVE, context.getString(R.string.copy), this@InviteFriendDialog)
            setView(view)
        }
        val editText = view.findViewById<TextInputEditText>(R.id.invite_edit_text)
        editText.setText(link)
        editText.setOnClickListener {
            // Tapping selects the whole link, e.g. a 20-character link selects 0 to 20, so it can
            // also be copied by hand.
            editText.setSelection(0, link.length)
        }
        // With no key listener the text cannot be typed into, yet it stays clickable and
        // selectable.
        editText.setKeyListener(null)
        inviteLink = link
        return adb
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            BUTTON_NEGATIVE -> Timber.i("FollowUsDialog: Negative btn clicked")
            BUTTON_POSITIVE -> {
                // The cast is nullable, so if no clipboard service is returned the copy is skipped
                // but the toast and callback still run.
                val clipboard = context.applicationContext
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText(context.getString(R.string.link_invite), inviteLink)
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(context, context.getString(R.string.link_copied), Toast.LENGTH_SHORT)
                    .show()
                onLinkClicked?.invoke()
                Timber.i("FollowUsDialog: Positive btn clicked")
            }
        }
        dismiss()
    }
}
