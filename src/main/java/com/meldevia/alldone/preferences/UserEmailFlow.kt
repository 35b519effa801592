/*
 * Turns a stream of preferences snapshots into a stream of the stored user email, emitting one
 * value for each upstream snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserEmailFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
         flow.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing key emits an empty string, so collectors never receive null.
                collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_EMAIL]  ?: "")
            }
        })
    }
}
