/*
 * Stops the focus session and resets the display to the start of the current section. It shows the
 * bottom bar, task sheet and status bar again, rewinds the progress circle to the head of the
 * sections stack, and cancels the FocusTimerWorker.
 */
package com.meldevia.alldone.ui.focus

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.meldevia.alldone.extensions.showStatusBar
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.service.FocusTimerWorker
import kotlinx.coroutines.launch

class PremiumStopFocusAction(
    private val fragment: FocusFragment
) : () -> Unit {

    override fun invoke() {
        with(fragment) {
            lifecycleScope.launch {
                BusManager.updateBottomBar(true)
            }
            taskBottomSheet.visibility = View.VISIBLE
            requireActivity().showStatusBar()
            timerStop()
            // Needs a non-empty stack, because first() throws when it is empty, unlike the
            // firstOrNull used when moving to the next section.
            val section = viewModel.sectionsStack.first()
            setTimerListener(section.time)
            progressCircular.setText(convertSecondsToMmSs(section.time))
            progressCircular.drawUpto = 0f
            FocusTimerWorker.cancel(requireActivity(), 0)
        }

        PlannduAnalytics.log(
            "Focus",
            "stop_focus"
        )
    }
}
