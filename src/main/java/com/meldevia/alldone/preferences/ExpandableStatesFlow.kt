/*
 * Exposes USER_LIST_STATE as a nullable string-set flow; each collect call subscribes upstream
 * separately through a new ExpandableStatesFlowCollector, so collectors share no state.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExpandableStatesFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>?> {
    override suspend fun collect(collector: FlowCollector<Set<String>?>) {
        upstream.collect(
            ExpandableStatesFlowCollector(
                collector
            )
        )
    }

}
