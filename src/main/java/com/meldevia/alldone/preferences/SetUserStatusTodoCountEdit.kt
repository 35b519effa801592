package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the count of todo counts
 */
internal fun setUserStatusTodoCountEdit(count: Int): suspend (MutablePreferences) -> Unit {
    return { it[UserPreferencesRepository.PreferencesKeys.STATUS_TODO_COUNT] = count }
}
