/*
 * Exposes the single navigation action from the reminder sheet to the premium dialog as
 * NavDirections that carry no arguments.
 */
package com.meldevia.alldone.ui.bottomsheets

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class ReminderBottomSheetDirections private constructor() {
    companion object {
        fun actionAddReminderDialogToPremiumDialog(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_addReminderDialog_to_premiumDialog)
        }
    }
}
