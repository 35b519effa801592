/*
 * Opens the pomodoro settings dialog for purchasers and sends everyone else to the premium dialog.
 * It reads the stored settings string once from userPreferences, parses it into integers and fills
 * a FocusSettingsDialog with them. Confirming the dialog stops the timer, saves the four values,
 * rebuilds the sections stack from preferences and resets to the first section.
 */
package com.meldevia.alldone.ui.focus

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.FocusTechnique
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.focus.dialogs.FocusSettingsDialog
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class PremiumSettingsAction(
    private val fragment: FocusFragment
) : () -> Unit {

    override fun invoke() {
        with(fragment) {
            // Non-purchasers return early here, so the settings_focus event at the end is logged
            // only for purchasers.
            if (!isPurchased) {
                PlannduAnalytics.log("Focus", "ad_settings_focus")
                findNavController().safeNavigate(FocusFragmentDirections.actionFocusFragmentToPremiumDialog())
                return
            } else {
                lifecycleScope.launch {
                    // Stored as "work,shortBreak,longBreak,longBreakInterval"
                    val pomodoroStringSettings =
                        userPreferences.pomodoroSettings.firstOrNull() ?: return@launch
                    // mapNotNull drops any field that is not an integer; for example "25,5,15,4"
                    // gives [25, 5, 15, 4], which is read below by index as work, short break,
                    // long break and interval.
                    val pomodoroSettings = pomodoroStringSettings.split(",").mapNotNull { it.toIntOrNull() }
                    FocusSettingsDialog(requireContext()).apply {
                        positiveClicked = { work, shortBreak, longBreak, longBreakInterval ->
                            timerStop()
                            lifecycleScope.launch {
                                userPreferences.setPomodoroSettings("$work,$shortBreak,$longBreak,$longBreakInterval")
                                val pomodoroFromPrefs = viewModel.getPomodoroFromPrefs()
                                viewModel.sectionsStack = ArrayDeque(
                                    pomodoroFromPrefs.ifEmpty {
                                        FocusTechnique.POMODORO.listOfSections
                                    })
                                viewModel.currentSection = 0
                                // Runs only after the new stack and the reset section index are
                                // both in place.
                                setTimerType()
                            }
                        }
                    }.showAlertDialog(
                        pomodoroSettings[0],
                        pomodoroSettings[1],
                        pomodoroSettings[2],
                        pomodoroSettings[3]
                    ).show()
                }
            }
        }

        PlannduAnalytics.log(
            "Focus",
            "settings_focus"
        )
    }
}
