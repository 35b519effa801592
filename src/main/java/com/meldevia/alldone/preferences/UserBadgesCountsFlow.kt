/*
 * Presents the badge counter as a Flow<String> by collecting upstream Preferences through a
 * per-collection UserBadgesCountsCollector; upstream exceptions and cancellation surface from this
 * collect call.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserBadgesCountsFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            UserBadgesCountsCollector(
                collector
            )
        )
    }
}
