/*
 * Forwards the progress count from each preferences snapshot downstream, one value per snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class UserStatusProgressCountFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits 0 rather than skipping the emission, so downstream always sees a
        // number.
        collector.emit(value[PreferencesKeys.STATUS_PROGRESS_COUNT] ?: 0)
    }
}
