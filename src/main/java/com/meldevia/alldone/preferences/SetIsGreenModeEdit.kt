/*
 * Sets the Boolean under USER_THEME_GREEN only, and leaves other theme keys such as USER_THEME and
 * USER_THEME_YELLOW untouched.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetIsGreenModeEdit(private val isGreen: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.USER_THEME_GREEN] = isGreen
    }
}
