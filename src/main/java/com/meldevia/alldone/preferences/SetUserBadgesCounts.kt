/*
 * Writes the badge counter string as one value, replacing whatever was stored before.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserBadgesCounts(badges: String) {
    this[UserPreferencesRepository.PreferencesKeys.USER_BADGE_TICKS_COUNTER] = badges
}
