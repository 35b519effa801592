/*
 * Emits the USER_THEME value for every preferences snapshot, including unchanged ones, and
 * substitutes -1 when the key is absent.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DarkModeFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.PreferencesKeys.USER_THEME] ?: -1
        )
    }
}
