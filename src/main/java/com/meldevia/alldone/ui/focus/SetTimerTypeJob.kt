/*
 * Sets up the focus timer from the first section of the view model's stack. A running timer
 * resumes from its remaining time. An idle timer gets the section's time, and after the first load
 * the section index and stored focus section go back to 0. firstLoad is cleared at the end, so
 * only the first call skips that reset.
 */
package com.meldevia.alldone.ui.focus

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SetTimerTypeJob(private val fragment: FocusFragment) {
    suspend operator fun invoke() {
        // An empty stack is resynced, then a 150 ms pause gives the sync time to fill it before
        // first() reads it.
        if (fragment.viewModel.sectionsStack.isEmpty()) {
            fragment.viewModel.syncSectionsStack()
            delay(150)
        }

        val section = fragment.viewModel.sectionsStack.first()
        fragment.updateProgressTexts(section)

        if (fragment.timerModel.isRunning) {
            // Remaining milliseconds become whole seconds for the listener, so 125400 ms gives
            // 125.
            fragment.setTimerListener(fragment.timerModel.getRemainingMilliseconds() / 1000)
            fragment.resumeFromBackground(fragment.timerModel.getRemainingMilliseconds())
        } else {
            fragment.progressCircular.setTime(section.time)
            fragment.setTimerListener(section.time)

            if (!fragment.firstLoad) {
                fragment.viewModel.currentSection = 0
                // The preference write runs in its own coroutine, so this job does not wait for
                // it.
                fragment.lifecycleScope.launch {
                    SetTimerTypeResetJob(fragment).invoke()
                }
            }
        }

        fragment.firstLoad = false
    }
}
