/*
 * Opens the add-task screen from a group's plus button and pre-fills the value that matches the
 * current sorting mode.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.SORT_DATE
import com.meldevia.alldone.SORT_PERSONAL
import com.meldevia.alldone.SORT_PRIORITY
import com.meldevia.alldone.SORT_STATUS
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun TasksFragment.onPlusClicked(groupPosition: Int) {
    // A position of -1 opens an empty add-task form.
    if (groupPosition == -1)
        goToAddTask()
    else {
        // Pre-fill the new task from the group it was added to, depending on the current sorting mode
        when (mainViewModel.sortingMode.firstOrNull()) {
            SORT_PERSONAL -> goToAddTask(preselectedGroup = groupPosition)
            SORT_DATE -> goToAddTask(preSelectedDate = tasksViewModel.getDateNameByPosition(groupPosition))
            SORT_PRIORITY -> goToAddTask(preSelectedPriority = tasksViewModel.getPriorityNameByPosition(groupPosition))
            SORT_STATUS -> goToAddTask(preSelectedStatus = tasksViewModel.getStatusNameByPosition(groupPosition))
        }
    }
}
