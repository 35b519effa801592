/*
 * Turns the preferences stream into a stream of the stored sort value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserSortFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collection wraps its own downstream, so collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(UserSortFlowCollector(collector))
}
