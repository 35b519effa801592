/*
 * Returns a suspend lambda that writes the given sort value under USER_SORT when invoked.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets user sorting preference.
 */
internal fun setUserSortEdit(sort: Int): suspend (MutablePreferences) -> Unit {
    return {
        it[UserPreferencesRepository.PreferencesKeys.USER_SORT] = sort
    }
}
