/*
 * Supplies the argument-free navigation action from the delete-reason screen to the delete-account
 * screen.
 */
package com.meldevia.alldone.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class DeleteReasonSurveyFragmentDirections private constructor() {
  companion object {
    fun actionDeleteReasonFragmentToDeleteAccountFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_deleteReasonFragment_to_deleteAccountFragment)
  }
}
