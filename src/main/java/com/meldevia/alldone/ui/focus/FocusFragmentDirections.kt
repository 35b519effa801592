/*
 * Builds the navigation directions used to leave the focus screen. One direction goes to a premium
 * dialog and carries no arguments. The other goes to the add-task screen and packs eleven optional
 * values into a Bundle. Callers get instances only through the companion factories, because the
 * constructor is private, and pass the resulting NavDirections to navigation, which reads actionId
 * and arguments.
 */
package com.meldevia.alldone.ui.focus

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class FocusFragmentDirections private constructor() {
    /**
     * Holds the add-task arguments; every field defaults to null, so a caller can set only the
     * ones it needs.
     */
    private data class ActionFocusFragmentToAddTaskFragment(
        val taskId: String? = null,
        val groupName: String? = null,
        val listOfGroups: Array<String>? = null,
        val priority: String? = null,
        val status: String? = null,
        val bgColor: String? = null,
        val date: String? = null,
        val repeat: String? = null,
        val title: String? = null,
        val body: String? = null,
        val reminderDate: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_focusFragment_to_addTaskFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle
            get() {
                // A fresh Bundle is built on each read, and every key is written even when its
                // value is null; for example, a call with only title = "x" yields taskId mapped to
                // null and title mapped to "x".
                val result = Bundle()
                result.putString("taskId", this.taskId)
                result.putString("groupName", this.groupName)
                // listOfGroups is the only array argument, so it goes in with putStringArray
                // instead of putString.
                result.putStringArray("listOfGroups", this.listOfGroups)
                result.putString("priority", this.priority)
                result.putString("status", this.status)
                result.putString("bgColor", this.bgColor)
                result.putString("date", this.date)
                result.putString("repeat", this.repeat)
                result.putString("title", this.title)
                result.putString("body", this.body)
                result.putString("reminderDate", this.reminderDate)
                return result
            }
    }

    companion object {
        /**
         * No arguments travel with this action, so an ActionOnlyNavDirections holding just the
         * action id is enough.
         */
        fun actionFocusFragmentToPremiumDialog(): NavDirections =
            ActionOnlyNavDirections(R.id.action_focusFragment_to_premiumDialog)

        /**
         * Values are forwarded by position to the private class, so this parameter order must
         * match its constructor order.
         */
        fun actionFocusFragmentToAddTaskFragment(
            taskId: String? = null,
            groupName: String? = null,
            listOfGroups: Array<String>? = null,
            priority: String? = null,
            status: String? = null,
            bgColor: String? = null,
            date: String? = null,
            repeat: String? = null,
            title: String? = null,
            body: String? = null,
            reminderDate: String? = null
        ): NavDirections = ActionFocusFragmentToAddTaskFragment(
            taskId,
            groupName,
            listOfGroups,
            priority,
            status,
            bgColor,
            date,
            repeat,
            title,
            body,
            reminderDate
        )
    }
}
