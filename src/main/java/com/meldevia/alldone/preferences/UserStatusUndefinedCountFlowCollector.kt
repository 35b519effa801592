/*
 * Adapts a downstream Int collector to preferences snapshots. Each snapshot from the upstream flow
 * is turned into its stored count and emitted downstream in the same call, so upstream waits until
 * downstream has taken it.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

class UserStatusUndefinedCountFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Reads STATUS_UNDEFINED_COUNT; a missing key emits 0.
        collector.emit(value[PreferencesKeys.STATUS_UNDEFINED_COUNT] ?: 0)
    }
}
