/*
 * Builds a suspend edit lambda for STATUS_UNDEFINED_COUNT; nothing is written until the lambda
 * runs.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the count of undefined counts
 */
internal fun setUserStatusUndefinedCountEdit(count: Int): suspend (MutablePreferences) -> Unit {
    return { it[UserPreferencesRepository.PreferencesKeys.STATUS_UNDEFINED_COUNT] = count }
}
