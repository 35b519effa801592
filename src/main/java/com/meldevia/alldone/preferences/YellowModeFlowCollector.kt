/*
 * Emits USER_THEME_YELLOW for every snapshot, repeating unchanged values, and defaults to false
 * when the key was never written.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class YellowModeFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.PreferencesKeys.USER_THEME_YELLOW] ?: false
        )
    }
}
