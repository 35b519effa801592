/*
 * Removes every key from the given MutablePreferences.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAllPreferencesBlock(prefs: MutablePreferences) {
    prefs.clear()
}
