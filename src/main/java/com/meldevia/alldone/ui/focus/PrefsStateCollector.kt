/*
 * Suspends to read the first value of three preference flows in turn and copies each into the task
 * adapter, using false when a flow emits nothing.
 */
package com.meldevia.alldone.ui.focus

import kotlinx.coroutines.flow.firstOrNull

internal class PrefsStateCollector(private val fragment: FocusFragment) {
    suspend fun run() {
        fragment.tasksAdapter.isYellow =
            fragment.userPreferences.isYellowMode.firstOrNull() ?: false
        fragment.tasksAdapter.isGreen = fragment.userPreferences.isGreenMode.firstOrNull() ?: false
        fragment.tasksAdapter.isAmPm = fragment.userPreferences.isAmPm().firstOrNull() ?: false
    }
}
