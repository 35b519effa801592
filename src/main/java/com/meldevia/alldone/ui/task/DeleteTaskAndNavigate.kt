/*
 * Cancels the task's reminder, deletes the server copy and records the task as deleted when it is
 * found locally, then navigates up and deletes it locally.
 */
package com.meldevia.alldone.ui.task

import androidx.navigation.fragment.findNavController

suspend fun AddTaskFragment.deleteTaskAndNavigate(taskId: Int) {
    alarmManager.removeReminder(taskId)
    mainViewModel.getTaskFast(taskId)?.let {
        it.taskId?.let { taskId ->
            mainViewModel.deleteAllTasks(listOf(taskId))
        }
        userPreferences.addUserTasksDeleted(listOf(it))
    }
    findNavController().navigateUp()
    mainViewModel.deleteTaskLocally(taskId)
}
