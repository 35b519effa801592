/*
 * Maps each upstream preferences snapshot to the integer stored under USER_EXP, emitting one value
 * per snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserExpFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // An absent key emits 0, so a store without this entry reads as zero.
                collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_EXP]  ?: 0)
            }
        })
    }
}
