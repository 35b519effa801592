/*
 * Provides GOOGLE_USER_ACCOUNT as a non-null string flow; every collect subscribes to the upstream
 * preferences through its own GoogleAccountFlowCollector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GoogleAccountFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            GoogleAccountFlowCollector(
                collector
            )
        )
    }

}
