/*
 * Stops audio, reads the yellow and green mode preferences, then builds and shows a sound picker
 * wired to the fragment's select and dismiss listeners.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.ui.focus.dialogs.SoundSelectDialog

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun FocusFragment.showSoundSelectDialog() {
    audioStop()

    // Comparing to true treats an empty preference flow as false.
    val yellowMode = userPreferences.getIsYellowMode().firstOrNull() == true
    val greenMode = userPreferences.getIsGreenMode().firstOrNull() == true

    val soundSelectDialog = SoundSelectDialog(
        requireContext(),
        soundSelectListener(),
        soundDismissListener()
    )

    // The stored sound name is the current choice, or "none" if the flow emits nothing; the dialog
    // is only displayed once show() is called on it.
    soundSelectDialog.showAlertDialog(
        userPreferences.soundEnabled.firstOrNull() ?: "none",
        yellowMode,
        greenMode,
        false
    ).show()
}
