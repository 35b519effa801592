/*
 * Stores the invited-friends count as given, replacing the previous number.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserInvited(count: Int) {
    this[UserPreferencesRepository.PreferencesKeys.USER_INVITED_FRIENDS] = count
}
