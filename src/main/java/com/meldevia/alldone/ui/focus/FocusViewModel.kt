/*
 * Keeps the focus screen's queue of timed focus and break sections, and the index of the current
 * section. syncSectionsStack rebuilds the queue from the stored pomodoro setting on an IO
 * coroutine and falls back to the built-in pomodoro sections when nothing usable is stored.
 * Because that swap runs asynchronously, code reading sectionsStack right after the call may still
 * see the previous queue. setNextSection advances and persists the section index, and getRatio
 * turns two view heights into a clamped fraction.
 */
package com.meldevia.alldone.ui.focus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldevia.alldone.model.FocusSection
import com.meldevia.alldone.model.FocusTechnique
import com.meldevia.alldone.preferences.UserPreferencesRepository
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class FocusViewModel(val userPreferences: UserPreferencesRepository) : ViewModel() {

    /**
     * Seeded with the default pomodoro sections, so it is usable before syncSectionsStack
     * completes.
     */
    var sectionsStack = ArrayDeque(FocusTechnique.POMODORO.listOfSections)

    fun syncSectionsStack() {
        viewModelScope.launch(viewModelScope.coroutineContext + Dispatchers.IO) {
            val newStack = getPomodoroFromPrefs()
            // An empty list, returned when no preference is stored or the count is zero, falls
            // back to the defaults.
            sectionsStack = if (newStack.isEmpty()) {
                ArrayDeque(FocusTechnique.POMODORO.listOfSections)
            } else {
                ArrayDeque(newStack)
            }
        }
    }

    /**
     * Each focus section is followed by a break, with times converted to seconds; for example,
     * "25,5,15,4" gives ids 0 to 7 alternating 1500 s focus and 300 s breaks, with the final break
     * being 900 s.
     */
    suspend fun getPomodoroFromPrefs(): MutableList<FocusSection> {

        // Stored as comma-separated minutes: focus, short break, long break, then the number of focus sections
        val preferences = userPreferences.pomodoroSettings.firstOrNull()
        val list = mutableListOf<FocusSection>()
        var id = 0

        if (preferences != null) {
            val timesList = preferences.split(",").mapNotNull { it.toIntOrNull() }
            val focusTime = timesList[0]
            val shortBreakTime = timesList[1]
            val longBreakTime = timesList[2]
            val numOfFocusSections = timesList[3]

            for (i in 0 until numOfFocusSections) {
                list.add(FocusSection(id = id++, time = focusTime * 60L))

                // Only the last focus section gets the long break; every earlier one gets the
                // short break.
                if (i == numOfFocusSections - 1) {
                    list.add(
                        FocusSection(
                            id = id++,
                            time = longBreakTime * 60L,
                            isBreak = true
                        )
                    )

                } else list.add(
                    FocusSection(
                        id = id++,
                        time = shortBreakTime * 60L,
                        isBreak = true
                    )
                )
            }
        }
        return list
    }

    /**
     * Index into the section queue, advanced by setNextSection.
     */
    var currentSection = 0

    fun setNextSection() {
        viewModelScope.launch(viewModelScope.coroutineContext + Dispatchers.IO) {
            currentSection += 1
            userPreferences.setFocusSection(currentSection)
        }
    }

    /**
     * Returns viewHeight divided by otherViewHeight, clamped to 0..1, or 0.15 when either height
     * is zero; for example, 300 and 1200 give 0.25, and 1500 and 1000 give 1.
     */
    fun getRatio(viewHeight: Int, otherViewHeight: Int): Float {
        if (viewHeight == 0 || otherViewHeight == 0) {
            return 0.15f
        }

        val ratio = viewHeight.toFloat() / otherViewHeight

        if (ratio < 0f) return 0f
        else if (ratio > 1f) return 1f

        return ratio
    }
}
