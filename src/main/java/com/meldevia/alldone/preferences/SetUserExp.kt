/*
 * Sets the stored USER_EXP value to exp, replacing rather than adding.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserExp(exp: Int) {
    this[UserPreferencesRepository.PreferencesKeys.USER_EXP] = exp
}
