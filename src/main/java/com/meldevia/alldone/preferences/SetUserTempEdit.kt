package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Used to set a temporary user password.
 */
internal fun setUserTempEdit(pass: String): suspend (MutablePreferences) -> Unit {
    // Overwrites any earlier value held under USER_TEMP with the given string.
    return {
        it[UserPreferencesRepository.PreferencesKeys.USER_TEMP] = pass
    }
}
