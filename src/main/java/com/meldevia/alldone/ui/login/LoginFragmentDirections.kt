/*
 * Navigation directions out of the login screen. The sign-up action carries no arguments. The
 * tasks action wraps optional taskId and groupName in a private NavDirections whose Bundle is
 * rebuilt on each read.
 */
package com.meldevia.alldone.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class LoginFragmentDirections private constructor() {
  private data class ActionLoginFragmentToTasksFragment(
    val taskId: String? = null,
    val groupName: String? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_loginFragment_to_tasksFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // Null values are still put, so both keys are always present in the Bundle.
        result.putString("taskId", this.taskId)
        result.putString("groupName", this.groupName)
        return result
      }
  }

  companion object {
    fun actionLoginFragmentToSignUpFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_loginFragment_to_signUpFragment)

    fun actionLoginFragmentToTasksFragment(taskId: String? = null, groupName: String? = null):
        NavDirections = ActionLoginFragmentToTasksFragment(taskId, groupName)
  }
}
