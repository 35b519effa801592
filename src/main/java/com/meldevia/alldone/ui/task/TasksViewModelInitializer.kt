/*
 * A private function object that creates a new TasksViewModel per call.
 */
package com.meldevia.alldone.ui.task

private object TasksViewModelInitializer : () -> TasksViewModel {
    override fun invoke() = TasksViewModel()
}
