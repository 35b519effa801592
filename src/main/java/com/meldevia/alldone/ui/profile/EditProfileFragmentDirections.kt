/*
 * Supplies navigation actions from the edit-profile screen. Each one is an ActionOnlyNavDirections
 * that carries just an action ID and no arguments.
 */
package com.meldevia.alldone.ui.profile

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.meldevia.alldone.R

/**
 * The private constructor means these functions are reached only through the companion object.
 */
class EditProfileFragmentDirections private constructor() {
  companion object {
    fun actionEditProfileFragmentToProfileChangeDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_editProfileFragment_to_profileChangeDialog)

    fun actionEditProfileFragmentToDeleteReasonFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_editProfileFragment_to_deleteReasonFragment)
  }
}
