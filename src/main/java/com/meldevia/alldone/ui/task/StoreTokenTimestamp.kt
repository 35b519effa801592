/*
 * Stores the current wall-clock time in milliseconds as the token timestamp.
 */
package com.meldevia.alldone.ui.task

private suspend fun TasksFragment.storeTokenTimestamp() {
    userPreferences.setTokenTimeStamp(System.currentTimeMillis())
}
