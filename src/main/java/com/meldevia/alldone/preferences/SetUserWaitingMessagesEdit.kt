package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the amount of waiting messages for the user.
 */
internal fun setUserWaitingMessagesEdit(waiting: Int): suspend (MutablePreferences) -> Unit {
    // Sets the total outright rather than adding to the previous number.
    return {
        it[UserPreferencesRepository.PreferencesKeys.USER_WAITING_MESSAGES] = waiting
    }
}
