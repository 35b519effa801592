/*
 * Fills the circular progress view for a section: a break or focusing label on top, the current
 * and total session count below, and the section time as mm:ss in the middle.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.R
import com.meldevia.alldone.model.FocusSection
import com.meldevia.alldone.model.FocusTechnique
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun FocusFragment.updateProgressTexts(section: FocusSection) {
    // Update top text
    progressCircular.setTopText(
        if (section.isBreak) getString(R.string.focus_break) else getString(R.string.focus_focusing)
    )

    // Calculate total sessions (last number in the pomodoro settings)
    val pomodoroSettings = userPreferences.pomodoroSettings.firstOrNull()
    // Takes the last integer in the comma list, so "25,5,4" gives 4; with no stored setting it
    // falls back to half the pomodoro section count.
    val totalSessions = pomodoroSettings?.split(",")?.mapNotNull { it.toIntOrNull() }?.last()
        ?: FocusTechnique.POMODORO.listOfSections.size / 2

    // Two section ids share one session: ids 0 and 1 give session 1, ids 2 and 3 give session 2.
    val currentSession = (section.id / 2) + 1
    progressCircular.setBottomText("$currentSession/$totalSessions")

    // Update time display
    val formattedTime = convertSecondsToMmSs(section.time)
    progressCircular.setText(formattedTime)
}
