package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the count of done counts
 */
internal fun setUserStatusDoneCountEdit(count: Int): suspend (MutablePreferences) -> Unit {
    // Replaces the stored done count, so running the block twice gives the same result.
    return { it[UserPreferencesRepository.PreferencesKeys.STATUS_DONE_COUNT] = count }
}
