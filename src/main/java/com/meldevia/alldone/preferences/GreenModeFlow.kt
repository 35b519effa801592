/*
 * Maps preferences to USER_THEME_GREEN Booleans by wrapping each downstream collector in a
 * GreenModeFlowCollector during collect.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GreenModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GreenModeFlowCollector(collector))
    }
}
