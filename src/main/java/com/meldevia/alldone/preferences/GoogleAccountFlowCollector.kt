/*
 * Emits GOOGLE_USER_ACCOUNT per snapshot and falls back to an empty string, which keeps the
 * downstream String type non-null.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GoogleAccountFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[UserPreferencesRepository.PreferencesKeys.GOOGLE_USER_ACCOUNT] ?: ""
        )
    }
}
