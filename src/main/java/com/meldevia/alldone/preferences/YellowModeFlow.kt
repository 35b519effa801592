/*
 * Maps preferences to USER_THEME_YELLOW Booleans by wrapping each downstream collector in a
 * YellowModeFlowCollector during collect.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class YellowModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(YellowModeFlowCollector(collector))
    }
}
