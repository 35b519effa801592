/*
 * Replaces the view model's section stack with a new ArrayDeque built from the pomodoro sections
 * read from preferences.
 */
package com.meldevia.alldone.ui.focus

import kotlin.collections.ArrayDeque

internal class SelectedTimerTypeJob(private val fragment: FocusFragment) {
    suspend fun run() {
        fragment.viewModel.sectionsStack = ArrayDeque(fragment.viewModel.getPomodoroFromPrefs())
    }
}
