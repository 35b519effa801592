/*
 * Saves the selected sound string, overwriting the earlier value under that key.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSoundEnabled(sound: String) {
   this[UserPreferencesRepository.PreferencesKeys.USER_SOUND_SELECTED] = sound
}
