/*
 * Stores the current wall-clock time in milliseconds as the user's token timestamp.
 */
package com.meldevia.alldone.ui.task

internal suspend fun updateTokenTimeStamp(fragment: AddTaskFragment): Unit {
    fragment.userPreferences.setTokenTimeStamp(System.currentTimeMillis())
}
