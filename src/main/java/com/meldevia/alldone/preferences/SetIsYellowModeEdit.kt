/*
 * Sets the Boolean under USER_THEME_YELLOW only, and leaves USER_THEME and USER_THEME_GREEN as
 * they were in the preferences.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetIsYellowModeEdit(private val isYellow: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.USER_THEME_YELLOW] = isYellow
    }
}
