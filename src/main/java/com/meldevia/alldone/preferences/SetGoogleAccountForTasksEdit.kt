/*
 * Saves the account string under GOOGLE_USER_ACCOUNT, overwriting any earlier account; its suspend
 * (MutablePreferences) -> Unit shape fits DataStore's edit.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetGoogleAccountForTasksEdit(private val account: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.GOOGLE_USER_ACCOUNT] = account
    }
}
