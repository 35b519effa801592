/*
 * Writes the given calendar mode Int under CALENDAR_MODE, replacing any earlier value, when run as
 * an edit transform.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCalendarModeEdit(private val mode: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.CALENDAR_MODE] = mode
    }
}
