/*
 * Maps each upstream preferences snapshot to the integer stored under USER_FOCUS_CYCLES, emitting
 * one value per snapshot in upstream order.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserFocusCyclesFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // An absent key emits 0 rather than null, so collectors always receive an Int.
                collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_FOCUS_CYCLES]  ?: 0)
            }
        })
    }
}
