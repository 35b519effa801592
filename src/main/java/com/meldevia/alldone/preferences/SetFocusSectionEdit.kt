/*
 * Stores the focus section Int under FOCUS_SECTION as a suspend edit transform, overwriting
 * whatever section was saved before.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFocusSectionEdit(private val focusSection: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.FOCUS_SECTION] = focusSection
    }
}
