/*
 * Exposes the stored sort order map as a flow, parsed from each preferences snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserSortOrderFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<HashMap<Int, Pair<Int, Int>>> {
    override suspend fun collect(collector: FlowCollector<HashMap<Int, Pair<Int, Int>>>) =
        upstream.collect(UserSortOrderFlowCollector(collector, repository))
}
