/*
 * Forwards USER_LIST_STATE from each snapshot with no default, so downstream receives null
 * whenever that key has never been stored.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExpandableStatesFlowCollector(
    private val collector: FlowCollector<Set<String>?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.PreferencesKeys.USER_LIST_STATE]
        )
    }
}
