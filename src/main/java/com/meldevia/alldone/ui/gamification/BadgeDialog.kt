/*
 * Shows one badge icon in a rounded-corner dialog with a single cancel button. showAlertDialog
 * inflates dialog_badge, picks the icon from a short badge code and returns the built dialog
 * without showing it, so the caller decides when to display it. The code's letter chooses which
 * PointsManager icon table is used, and its number chooses the level within that table.
 */
package com.meldevia.alldone.ui.gamification

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import com.meldevia.alldone.R
import timber.log.Timber

class BadgeDialog(context: Context) : android.app.AlertDialog(context), DialogInterface.OnClickListener {
    fun showAlertDialog(badgePartStr: String): AlertDialog {
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()
        val customBadgeLayout =
            LayoutInflater.from(context).inflate(R.layout.dialog_badge, null)

        dialog.setCancelable(true)
        // Clicks on the cancel button are routed to onClick below, because this object is passed
        // as the listener.
        dialog.setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this)
        dialog.setView(customBadgeLayout)

        val icon = customBadgeLayout.findViewById<AppCompatImageView>(R.id.badge_icon)
        // Branches are tested in the order t, v, f, i, so a code holding several of these letters
        // takes the first match. A code with none of them leaves the icon the layout already has.
        when{
            badgePartStr.contains("t") -> {
                // The letter is removed only when it ends the code, so "3t" gives "3" and level 3.
                // The red moon icon is shown for that level.
                val newStr = badgePartStr.removeSuffix("t")
                // Any code left unparsable falls back to level 0. Every icon table maps level 0 to
                // its else drawable.
                val badgeLevel = newStr.toIntOrNull() ?: 0
                icon.setImageResource(PointsManager.getTicksBadgeByLevel(badgeLevel))
            }
            badgePartStr.contains("v") -> {
                val newStr = badgePartStr.removeSuffix("v")
                val badgeLevel = newStr.toIntOrNull() ?: 0
                icon.setImageResource(PointsManager.getVisitsBadgeByLevel(badgeLevel))
            }
            badgePartStr.contains("f") -> {
                val newStr = badgePartStr.removeSuffix("f")
                val badgeLevel = newStr.toIntOrNull() ?: 0
                icon.setImageResource(PointsManager.getFocusBadgeByLevel(badgeLevel))
            }
            badgePartStr.contains("i") -> {
                val newStr = badgePartStr.removeSuffix("i")
                val badgeLevel = newStr.toIntOrNull() ?: 0
                icon.setImageResource(PointsManager.getInviteBadgeByLevel(badgeLevel))
            }
        }
        return dialog
    }


    /**
     * -2 is DialogInterface.BUTTON_NEGATIVE, so only cancel is logged, but dismiss() runs for any
     * button.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(which){
            -2 -> {
                Timber.i("BadgeDialog: Negative btn clicked")
            }
        }
        dismiss()
    }



}
