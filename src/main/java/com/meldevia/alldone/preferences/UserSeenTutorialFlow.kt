/*
 * Exposes the Boolean stored under USER_FIRST_LOGIN as a flow, emitting one value for each
 * upstream preferences snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserSeenTutorialFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // An unset key emits false, so a store without this entry reads as false.
                collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_FIRST_LOGIN]  ?: false)
            }
        })
    }
}
