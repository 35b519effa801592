/*
 * Builds the badge-progress dialog for one achievement family: it inflates a six-slot layout,
 * picks that family's badge drawables by a numeric type, and hides the lock overlays up to the
 * current level. The description line comes from PointsManager and has the raw progress appended.
 * The dialog comes back unshown, so the caller decides when to show it.
 */
package com.meldevia.alldone.ui.profile.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.meldevia.alldone.R
import com.meldevia.alldone.ui.gamification.PointsManager

/**
 * The instance only supplies its Context; the dialog that is configured and returned is a separate
 * one created through AlertDialog.Builder with the rounded-corner style.
 */
class AchievementDialog(context: Context) : AlertDialog(context) {

    /**
     * Type 0 to 3 selects the badge family, currentLevel decides how many slots are unlocked, and
     * count/total are shown as progress text; nothing here calls show().
     */
    fun showAlertDialog(type: Int, currentLevel: Int, count: Int, total: Int): AlertDialog {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context, R.style.StyleDialogRoundedCorner)
        val alertDialog = builder.create()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_achievement, null)
        alertDialog.setCancelable(true)
        alertDialog.setTitle(PointsManager.getTitleByType(context, type))
        alertDialog.setView(view)
        // An empty handler is enough because AlertDialog closes itself after a button's listener
        // runs, so OK just closes the dialog.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.ok)
        ) { dialog, _ ->
        }

        // Within each family the six slots are filled in a fixed colour order: gray, yellow, red,
        // green, purple, blue.
        val icon_1 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_1)
        val icon_2 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_2)
        val icon_3 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_3)
        val icon_4 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_4)
        val icon_5 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_5)
        val icon_6 = view.findViewById<AppCompatImageView>(R.id.achievement_icon_6)

        // No lock view is looked up for slot 1, so this code never adds or removes a lock over the
        // first badge.
        val lock_2 = view.findViewById<FrameLayout>(R.id.achievement_lock_2)
        val lock_3 = view.findViewById<FrameLayout>(R.id.achievement_lock_3)
        val lock_4 = view.findViewById<FrameLayout>(R.id.achievement_lock_4)
        val lock_5 = view.findViewById<FrameLayout>(R.id.achievement_lock_5)
        val lock_6 = view.findViewById<FrameLayout>(R.id.achievement_lock_6)

        val descriptionTextView = view.findViewById<AppCompatTextView>(R.id.badge_description)
        // With a description "Finish tasks", count 4 and total 10, the text shown is "Finish tasks
        // (4/10)"; count and total are inserted as given, without any clamping.
        descriptionTextView.text = PointsManager.getDescriptionByTypeAndLevel(
            context,
            type,
            currentLevel
        ) + " ($count/$total)"

        // Each lock hides once the level reaches its slot number; currentLevel 3 hides locks 2 and
        // 3 and leaves 4 to 6 visible, while 0 or 1 hides none and 6 or more hides all five.
        if (currentLevel >= 2) lock_2.visibility = View.GONE
        if (currentLevel >= 3) lock_3.visibility = View.GONE
        if (currentLevel >= 4) lock_4.visibility = View.GONE
        if (currentLevel >= 5) lock_5.visibility = View.GONE
        if (currentLevel >= 6) lock_6.visibility = View.GONE

        // A type outside 0 to 3 matches no branch, so the icons keep whatever drawables the layout
        // defines.
        when (type) {
            0 -> {
                icon_1.setImageResource(R.drawable.ic_badge_moon_gray)
                icon_2.setImageResource(R.drawable.ic_badge_moon_yellow)
                icon_3.setImageResource(R.drawable.ic_badge_moon_red)
                icon_4.setImageResource(R.drawable.ic_badge_moon_green)
                icon_5.setImageResource(R.drawable.ic_badge_moon_purple)
                icon_6.setImageResource(R.drawable.ic_badge_moon_blue)
            }
            1 -> {
                icon_1.setImageResource(R.drawable.ic_badge_power_gray)
                icon_2.setImageResource(R.drawable.ic_badge_power_yellow)
                icon_3.setImageResource(R.drawable.ic_badge_power_red)
                icon_4.setImageResource(R.drawable.ic_badge_power_green)
                icon_5.setImageResource(R.drawable.ic_badge_power_purple)
                icon_6.setImageResource(R.drawable.ic_badge_power_blue)
            }
            2 -> {
                icon_1.setImageResource(R.drawable.ic_badge_focus_gray)
                icon_2.setImageResource(R.drawable.ic_badge_focus_yellow)
                icon_3.setImageResource(R.drawable.ic_badge_focus_red)
                icon_4.setImageResource(R.drawable.ic_badge_focus_green)
                icon_5.setImageResource(R.drawable.ic_badge_focus_purple)
                icon_6.setImageResource(R.drawable.ic_badge_focus_blue)
            }
            3 -> {
                icon_1.setImageResource(R.drawable.ic_badge_team_gray)
                icon_2.setImageResource(R.drawable.ic_badge_team_yellow)
                icon_3.setImageResource(R.drawable.ic_badge_team_red)
                icon_4.setImageResource(R.drawable.ic_badge_team_green)
                icon_5.setImageResource(R.drawable.ic_badge_team_purple)
                icon_6.setImageResource(R.drawable.ic_badge_team_blue)
            }
        }
        return alertDialog
    }
}
