/*
 * Removes the reminder keyed by the triple's first value, the task id.
 */
package com.meldevia.alldone.ui.task

suspend fun TasksFragment.removeTaskReminder(task: Triple<Int, Int, Int>) {
    alarmManager.removeReminder(task.first)
}
