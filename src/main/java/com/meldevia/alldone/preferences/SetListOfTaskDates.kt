/*
 * Stores the task-date strings as a string set, so duplicates and list order are lost.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setListOfTaskDates(combined: List<String>) {
    this[UserPreferencesRepository.PreferencesKeys.USER_LIST_TASKS_DATE] = combined.toSet()
}
