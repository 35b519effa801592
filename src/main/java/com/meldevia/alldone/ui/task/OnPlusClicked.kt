package com.meldevia.alldone.ui.task

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun TasksFragment.onPlusClicked(groupPosition: Int) {
    // -1 means no group, so the form opens empty.
    if (groupPosition == -1)
        goToAddTask()
    else {
        // Pre-fill the new task from the group it was added to, depending on the current sorting mode
        when (mainViewModel.sortingMode.firstOrNull()) {
            // Mode 0 passes the position itself as the team id; any other mode, or no emitted
            // mode, opens nothing.
            0 -> goToAddTask(preselectedGroup = groupPosition)
            1 -> goToAddTask(preSelectedDate = tasksViewModel.getDateNameByPosition(groupPosition))
            2 -> goToAddTask(preSelectedPriority = tasksViewModel.getPriorityNameByPosition(groupPosition))
            3 -> goToAddTask(preSelectedStatus = tasksViewModel.getStatusNameByPosition(groupPosition))
        }
    }
}
