/*
 * Forwards the sort value from each preferences snapshot downstream, one emission per snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class UserSortFlowCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits 0 instead of skipping the emission.
        collector.emit(value[PreferencesKeys.USER_SORT] ?: 0)
    }
}
