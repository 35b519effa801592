package com.meldevia.alldone.ui.task

internal suspend fun TasksFragment.storeTokenTimestamp() {
    // Wall-clock milliseconds since the epoch, not a monotonic time.
    userPreferences.setTokenTimeStamp(System.currentTimeMillis())
}
