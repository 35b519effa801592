/*
 * Emits TOKEN_TIMESTAMP from every Preferences snapshot as a Long, falling back to 0L when the key
 * has never been written, keeping output non-null.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.TOKEN_TIMESTAMP
import kotlinx.coroutines.flow.FlowCollector

class TokenTimeStampCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[TOKEN_TIMESTAMP] ?: 0L)
    }
}
