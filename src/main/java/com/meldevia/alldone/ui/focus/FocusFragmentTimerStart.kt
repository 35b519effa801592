/*
 * Plays audio on start unless the sound setting is "none"; an empty flow counts as not "none".
 */
package com.meldevia.alldone.ui.focus

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun FocusFragment.timerStart() {
    if (userPreferences.soundEnabled.firstOrNull() != "none") {
        audioStart()
    }
}
