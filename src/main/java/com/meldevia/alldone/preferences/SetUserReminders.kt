/*
 * Saves the reminders as one string, replacing whatever reminders string was stored.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserReminders(toJson: String) {
    this[UserPreferencesRepository.PreferencesKeys.USER_REMINDERS] = toJson
}
