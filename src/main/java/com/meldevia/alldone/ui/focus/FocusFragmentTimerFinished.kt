/*
 * Once the timer finishes, stores 0 as the focus section in user preferences.
 */
package com.meldevia.alldone.ui.focus

internal suspend fun FocusFragment.timerFinished() {
    userPreferences.setFocusSection(0)
}
