/*
 * Resets the user visits entry to an empty set instead of removing the key.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearUserVisits(prefs: MutablePreferences) {
    prefs[UserPreferencesRepository.PreferencesKeys.USER_VISITS_COUNT] = emptySet()
}
