/*
 * Emits FOCUS_SECTION for each snapshot and substitutes 0 when it is missing, so a stored 0 and an
 * absent key look identical.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FocusSectionFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            collector.emit(
                value[UserPreferencesRepository.PreferencesKeys.FOCUS_SECTION] ?: 0
        )
    }
}
