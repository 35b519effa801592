/*
 * Handles a badge tap in the achievements list by logging an analytics event, then opening a
 * dialog built from the tapped achievement's level, count, total and list position.
 */
package com.meldevia.alldone.ui.profile

import com.meldevia.alldone.model.Achievement
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.profile.dialogs.AchievementDialog

class ProfileFragmentBadgeListener(private val fragment: ProfileFragment) : AchievementsAdapter.Listener {
    override fun onBadgeClick(achievement: Achievement, position: Int) {
        PlannduAnalytics.log("Profile", "badge_profile")
        val context = fragment.requireActivity()
        AchievementDialog(context)
            .showAlertDialog(position, achievement.level, achievement.count, achievement.total)
            .show()
    }
}
