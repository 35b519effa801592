package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCurrentFocusItemIdEdit(private val focusItemId: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stores the id under FOCUS_TASKS_ITEM, overwriting any earlier focus item id.
        preferences[UserPreferencesRepository.PreferencesKeys.FOCUS_TASKS_ITEM] = focusItemId
    }
}
