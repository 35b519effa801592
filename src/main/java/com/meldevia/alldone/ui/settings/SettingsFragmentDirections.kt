/*
 * Supplies a NavDirections object for each navigation action that leaves the settings screen,
 * ready to pass to NavController.navigate. Each factory wraps a single action id in
 * ActionOnlyNavDirections, which carries no arguments. Nothing but the action id travels with any
 * of these navigations.
 */
package com.meldevia.alldone.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

/**
 * The private constructor means callers only use the companion factories and never create an
 * instance.
 */
class SettingsFragmentDirections private constructor() {
  companion object {
    fun actionSettingsFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_aboutFragment)

    fun actionSettingsFragmentToMainFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_mainFragment)

    fun actionSettingsFragmentToPremiumDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_premiumDialog)

    fun actionSettingsFragmentToEditProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_editProfileFragment)

    fun actionSettingsFragmentToIntegrationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_integrationFragment)

    fun actionSettingsFragmentToFeedbackFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_feedbackFragment)

    fun actionSettingsFragmentToLanguageFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_languageFragment)

    fun actionSettingsFragmentToDatetimeSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_datetimeSettingsFragment)
  }
}
