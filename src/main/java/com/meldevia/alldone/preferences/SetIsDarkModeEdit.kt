/*
 * Stores the theme as an Int, not a Boolean, under USER_THEME, overwriting the earlier value when
 * applied as an edit.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetIsDarkModeEdit(private val theme: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.USER_THEME] = theme
    }
}
