/*
 * Creates a new TasksViewModel each time it is invoked.
 */
package com.meldevia.alldone.ui.task

internal object AddTaskViewModelInitializer : Function0<TasksViewModel> {
    override fun invoke(): TasksViewModel = TasksViewModel()
}
