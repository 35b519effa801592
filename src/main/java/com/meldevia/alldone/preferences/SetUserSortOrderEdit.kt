package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Used to set the sort order preference.
 */
internal fun setUserSortOrderEdit(toJson: String): suspend (MutablePreferences) -> Unit {
    // The string is stored as given and is not parsed or checked here.
    return {
        it[UserPreferencesRepository.PreferencesKeys.USER_SORT_ORDER] = toJson
    }
}
