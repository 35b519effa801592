/*
 * Adapts the preferences stream into an Int stream through a per-collection collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserStatusUndefinedCountFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collection hands every snapshot to its own new collector wrapping the downstream.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(UserStatusUndefinedCountFlowCollector(collector))
}
