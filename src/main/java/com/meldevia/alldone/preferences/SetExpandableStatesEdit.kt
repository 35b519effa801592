/*
 * Replaces the whole string set under USER_LIST_STATE with the given set, so entries missing from
 * it are dropped.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetExpandableStatesEdit(private val set: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[UserPreferencesRepository.PreferencesKeys.USER_LIST_STATE] = set
    }
}
