/*
 * Maps preferences to FOCUS_SECTION integers by routing each collect call through a new
 * FocusSectionFlowCollector, which supplies the fallback value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FocusSectionFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            FocusSectionFlowCollector(
                collector
            )
        )
    }
}
