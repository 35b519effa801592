/*
 * Moves the focus session on to its next section. It stops the timer, shows the bottom bar, task
 * sheet and status bar again, and drops the head of the view model's sections stack. It then loads
 * the new head into the progress circle, the timer listener and the progress texts.
 */
package com.meldevia.alldone.ui.focus

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.meldevia.alldone.extensions.showStatusBar
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.service.BusManager
import kotlinx.coroutines.launch

class PremiumNextFocusAction(
    private val fragment: FocusFragment
) : () -> Unit {

    override fun invoke() {
        with(fragment) {
            lifecycleScope.launch { BusManager.updateBottomBar(true) }
            taskBottomSheet.visibility = View.VISIBLE
            requireActivity().showStatusBar()
            timerStop()
            // Drops the section that just ended, so the head of the stack is the section to load;
            // on an empty stack removeFirstOrNull does nothing.
            viewModel.sectionsStack.removeFirstOrNull()
            // When the stack runs out, rebuild it for the current timer type
            val section = viewModel.sectionsStack.firstOrNull() ?: run {
                setTimerType()
                viewModel.sectionsStack.firstOrNull()
            } ?: return

            progressCircular.setTime(section.time)
            setTimerListener(section.time)
            updateProgressTexts(section)

            // Sets the drawn arc back to zero so the new section starts with an empty circle.
            progressCircular.drawUpto = 0f
            viewModel.setNextSection()
        }

        PlannduAnalytics.log(
            "Focus",
            "next_focus"
        )
    }
}
