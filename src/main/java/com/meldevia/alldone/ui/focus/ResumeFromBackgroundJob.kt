/*
 * Calls BusManager.updateBottomBar with false, hides the task bottom sheet, then starts audio
 * unless the stored sound setting is "none".
 */
package com.meldevia.alldone.ui.focus

import android.view.View
import com.meldevia.alldone.service.BusManager
import kotlinx.coroutines.flow.firstOrNull

internal class ResumeFromBackgroundJob(private val fragment: FocusFragment) {
    suspend fun run() {
        BusManager.updateBottomBar(false)
        fragment.taskBottomSheet.visibility = View.GONE
        val sound = fragment.userPreferences.soundEnabled.firstOrNull()
        // A null result from an empty flow is not "none", so it also starts audio.
        if (sound != "none") fragment.audioStart()
    }
}
