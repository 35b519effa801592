/*
 * Acts as a no-argument callback bound to a FocusFragment that toggles the focus timer. It starts
 * a timer that has not started yet, resumes a paused one, or pauses a running one. Starting or
 * resuming hides the bottom bar, task sheet and status bar, and pausing shows them again.
 */
package com.meldevia.alldone.ui.focus

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.meldevia.alldone.extensions.hideStatusBar
import com.meldevia.alldone.extensions.showStatusBar
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.service.BusManager
import kotlinx.coroutines.launch

class PremiumFocusToggleAction(
    private val fragment: FocusFragment
) : () -> Unit {

    override fun invoke() {
        with(fragment) {
            // The order of the checks matters: isStarted is tested before timerModel.isRunning, so
            // a new session goes to timerStart and not to timerResume.
            when {
                !isStarted -> {
                    lifecycleScope.launch {
                        BusManager.updateBottomBar(false)
                    }
                    taskBottomSheet.visibility = View.GONE
                    requireActivity().hideStatusBar()
                    timerStart()
                }

                !timerModel.isRunning -> {
                    lifecycleScope.launch {
                        BusManager.updateBottomBar(false)
                    }
                    taskBottomSheet.visibility = View.GONE
                    requireActivity().hideStatusBar()
                    timerResume()
                }

                else -> {
                    lifecycleScope.launch {
                        BusManager.updateBottomBar(true)
                    }
                    taskBottomSheet.visibility = View.VISIBLE
                    requireActivity().showStatusBar()
                    timerPause()
                }
            }

        }

        // Every branch logs this same start_focus event, including the pause branch.
        PlannduAnalytics.log(
            "Focus",
            "start_focus"
        )
    }
}
