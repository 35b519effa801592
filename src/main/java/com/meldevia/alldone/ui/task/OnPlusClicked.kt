package com.meldevia.alldone.ui.task

import kotlinx.coroutines.flow.firstOrNull

private suspend fun TasksFragment.onPlusClicked(groupPosition: Int) {
    // -1 means no group, so the form opens empty.
    if (groupPosition == -1)
        goToAddTask()
    else {
        // Pre-fill the new task from the group it was added to, depending on the current sorting mode
        when (mainViewModel.sortingMode.firstOrNull()) {
            // Mode 0 passes the position itself as the team id; any other mode, or no emitted
            // mode, opens nothing.
            0 -> goToAddTask(taskTeamId = groupPosition)
            1 -> goToAddTask(dateName = tasksViewModel.getDateNameByPosition(groupPosition))
            2 -> goToAddTask(taskPriority = tasksViewModel.getPriorityNameByPosition(groupPosition))
            3 -> goToAddTask(taskStatus = tasksViewModel.getStatusNameByPosition(groupPosition))
        }
    }
}
