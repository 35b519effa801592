/*
 * Builds a suspend edit lambda that stores count under STATUS_PROGRESS_COUNT, replacing any
 * earlier value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the count of progress counts
 */
internal fun setUserStatusProgressCountEdit(count: Int): suspend (MutablePreferences) -> Unit {
    return { it[UserPreferencesRepository.PreferencesKeys.STATUS_PROGRESS_COUNT] = count }
}
