/*
 * Suspending extension that reloads tasks through getAllTasks; setupTheme calls it on each resume.
 */
package com.meldevia.alldone.ui.focus

internal suspend fun FocusFragment.reloadAllTasksFromView() {
    getAllTasks()
}
