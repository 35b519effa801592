/*
 * Records a Long token timestamp in the mutable preferences, replacing any prior value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTokenTimeStamp(timestamp: Long) {
    this[UserPreferencesRepository.PreferencesKeys.TOKEN_TIMESTAMP] = timestamp
}
