/*
 * Saves the email string under its key, replacing any stored email.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserEmail(email: String) {
   this[UserPreferencesRepository.PreferencesKeys.USER_EMAIL] = email
}
