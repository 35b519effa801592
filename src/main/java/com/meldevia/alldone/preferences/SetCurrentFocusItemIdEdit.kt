package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCurrentFocusItemIdEdit(private val type: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stores type under FOCUS_TASKS_ITEM, overwriting any earlier focus item id.
        preferences[UserPreferencesRepository.PreferencesKeys.FOCUS_TASKS_ITEM] = type
    }
}
