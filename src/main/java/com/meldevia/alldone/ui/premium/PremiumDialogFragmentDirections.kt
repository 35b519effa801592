/*
 * Builds the navigation action from the premium dialog to the tasks fragment, carrying an optional
 * task id and group name.
 */
package com.meldevia.alldone.ui.premium

import android.os.Bundle
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class PremiumDialogFragmentDirections private constructor() {
  private data class ActionPremiumDialogToTasksFragment(
    val taskId: String? = null,
    val groupName: String? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_premiumDialog_to_tasksFragment

    override val arguments: Bundle
      get() {
        // Both keys are always put, so a call with the defaults gives a bundle where taskId and
        // groupName are null.
        val result = Bundle()
        result.putString("taskId", this.taskId)
        result.putString("groupName", this.groupName)
        return result
      }
  }

  companion object {
    fun actionPremiumDialogToTasksFragment(taskId: String? = null, groupName: String? = null):
        NavDirections = ActionPremiumDialogToTasksFragment(taskId, groupName)
  }
}
