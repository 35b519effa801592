/*
 * Writes the Boolean AM/PM flag under USER_AM_PM, replacing any previous value, when run as an
 * edit transform.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetIsAmPmEdit(private val isAmPm: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.USER_AM_PM] = isAmPm
    }
}
