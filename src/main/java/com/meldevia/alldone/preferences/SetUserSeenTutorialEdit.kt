package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets if the user has seen the tutorial before.
 */
internal fun setUserSeenTutorialEdit(isFirstLogin: Boolean): suspend (MutablePreferences) -> Unit {
    // Nothing is stored until the returned block runs; it writes the flag exactly as passed.
    return {
        it[UserPreferencesRepository.PreferencesKeys.USER_FIRST_LOGIN] = isFirstLogin
    }
}
