/*
 * Takes one snapshot of all tasks and records the selected ones as deleted in preferences.
 */
package com.meldevia.alldone.ui.task

import kotlinx.coroutines.flow.firstOrNull

suspend fun TasksFragment.removeSelectedTasks(tasksForRemoval: List<Int>) {
    mainViewModel.allTasks.firstOrNull()?.filterNotNull()?.filter { tasksForRemoval.contains(it.id) }
        ?.let {
            userPreferences.addUserTasksDeleted(it)
        }
}
