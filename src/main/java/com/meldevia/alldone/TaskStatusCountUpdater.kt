/*
 * Counts tasks per status and stores the to-do, in-progress, done and null-status counts, then the
 * task list for dates, in the view model's user preferences repository. Each count is a separate
 * pass over the list. The writes run one after another in the caller's coroutine, so an empty list
 * stores zero for all four counts.
 */
package com.meldevia.alldone

import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus

internal class TaskStatusCountUpdater(
    private val viewModel: MainViewModel,
    private val tasks: List<Task>
) {

    suspend fun update() {
        viewModel.userPreferencesRepository.setUserStatusTodoCount(tasks.count { it.status == TaskStatus.TODO })
        viewModel.userPreferencesRepository.setUserStatusProgressCount(tasks.count { it.status == TaskStatus.IN_PROGRESS })
        viewModel.userPreferencesRepository.setUserStatusDoneCount(tasks.count { it.status == TaskStatus.DONE })
        // Tasks whose status is null are counted under the undefined count.
        viewModel.userPreferencesRepository.setUserStatusUndefinedCount(tasks.count { it.status == null })

        viewModel.userPreferencesRepository.setListOfTaskDates(tasks)
    }
}
