/*
 * Overwrites the user visits entry with the given ids as a set.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUserVisitsFirst(setUserIDS: List<String>, prefs: MutablePreferences) {
    // toSet drops duplicates, so ["a","a","b"] is stored as {"a","b"}.
    prefs[UserPreferencesRepository.PreferencesKeys.USER_VISITS_COUNT] = setUserIDS.toSet()
}
