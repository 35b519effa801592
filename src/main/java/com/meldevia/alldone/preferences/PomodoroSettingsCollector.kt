/*
 * Emits the string stored under FOCUS_SETTINGS_POMO for each Preferences snapshot, substituting
 * the fixed default "25,5,15,4" when the key is absent, so downstream never receives null.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.FOCUS_SETTINGS_POMO
import kotlinx.coroutines.flow.FlowCollector

class PomodoroSettingsCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FOCUS_SETTINGS_POMO] ?: "25,5,15,4")
    }
}
