/*
 * Maps the preferences stream to USER_THEME integers by wrapping each downstream collector in a
 * DarkModeFlowCollector when collection starts.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DarkModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DarkModeFlowCollector(collector))
    }
}
