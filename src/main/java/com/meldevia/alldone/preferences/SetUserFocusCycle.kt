/*
 * Overwrites the stored focus-cycle count with the given number rather than incrementing it.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserFocusCycle(count: Int) {
    this[UserPreferencesRepository.PreferencesKeys.USER_FOCUS_CYCLES] = count
}
