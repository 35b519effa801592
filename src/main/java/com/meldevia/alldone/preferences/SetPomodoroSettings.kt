/*
 * Stores the given pomodoro settings string under its preference key, replacing any earlier value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPomodoroSettings(settings: String) {
    this[UserPreferencesRepository.PreferencesKeys.FOCUS_SETTINGS_POMO] = settings
}
