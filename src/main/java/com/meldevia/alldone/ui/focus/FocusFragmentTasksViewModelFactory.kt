/*
 * Supplies a fresh TasksViewModel on each call, built with no arguments.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.ui.task.TasksViewModel

internal object FocusFragmentTasksViewModelFactory : () -> TasksViewModel {
    override fun invoke(): TasksViewModel {
        return TasksViewModel()
    }
}
