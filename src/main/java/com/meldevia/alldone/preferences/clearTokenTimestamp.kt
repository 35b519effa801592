/*
 * Removes only the token timestamp key and leaves other preferences untouched.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearTokenTimestamp(prefs: MutablePreferences) {
    prefs.remove(UserPreferencesRepository.PreferencesKeys.TOKEN_TIMESTAMP)
}
