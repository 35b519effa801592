/*
 * Navigation directions out of the sign-up screen. The login action carries no arguments. The
 * tasks action wraps optional taskId and groupName in a private NavDirections whose Bundle is
 * rebuilt on each read.
 */
package com.meldevia.alldone.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class SignUpFragmentDirections private constructor() {
  /**
   * Being a data class, two instances with equal taskId and groupName compare equal.
   */
  private data class ActionSignUpFragmentToTasksFragment(
    val taskId: String? = null,
    val groupName: String? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_signUpFragment_to_tasksFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("taskId", this.taskId)
        result.putString("groupName", this.groupName)
        return result
      }
  }

  companion object {
    fun actionSignUpFragmentToLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_signUpFragment_to_loginFragment)

    fun actionSignUpFragmentToTasksFragment(taskId: String? = null, groupName: String? = null):
        NavDirections = ActionSignUpFragmentToTasksFragment(taskId, groupName)
  }
}
