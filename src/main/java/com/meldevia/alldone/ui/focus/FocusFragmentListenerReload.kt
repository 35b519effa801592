/*
 * Suspending extension that reloads the fragment's tasks by delegating straight to getAllTasks.
 */
package com.meldevia.alldone.ui.focus

internal suspend fun FocusFragment.reloadAllTasksFromListener() {
    getAllTasks()
}
