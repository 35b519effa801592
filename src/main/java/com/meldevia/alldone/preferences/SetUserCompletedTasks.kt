/*
 * Stores the given completed-task count as is, overwriting the old value rather than adding to it.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserCompletedTasks(count: Int) {
    this[UserPreferencesRepository.PreferencesKeys.USER_COMPLETED_TASKS] = count
}
