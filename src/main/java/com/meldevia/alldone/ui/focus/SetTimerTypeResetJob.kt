/*
 * Suspending job that stores focus section 0 in user preferences.
 */
package com.meldevia.alldone.ui.focus

internal class SetTimerTypeResetJob(private val fragment: FocusFragment) {
    suspend operator fun invoke() {
        fragment.userPreferences.setFocusSection(0)
    }
}
