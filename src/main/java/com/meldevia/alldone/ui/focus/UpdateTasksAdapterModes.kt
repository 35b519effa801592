package com.meldevia.alldone.ui.focus

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * receiver function for updating the mode of focus adapter.
 * this function reads from the user preferences whether the yellow mode,
 * the green mode and the am/pm format are active, and updates the adapter accordingly.
 */
internal fun FocusFragment.updateTasksAdapterModes(){
    // The three reads run one after another in one coroutine; any empty or null preference turns
    // that mode off.
    lifecycleScope.launch {
        tasksAdapter.isYellow = (userPreferences.isYellowMode.firstOrNull()
            ?: false)
        tasksAdapter.isGreen = (userPreferences.isGreenMode.firstOrNull()
            ?: false)
        tasksAdapter.isAmPm = (userPreferences.isAmPm().firstOrNull()
            ?: false)
    }
}
