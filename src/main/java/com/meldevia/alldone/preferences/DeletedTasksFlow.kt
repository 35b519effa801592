/*
 * Wraps a Preferences flow as a flow of deleted tasks; each collection subscribes to the source
 * and decodes every emitted snapshot through DeletedTasksCollector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.model.Task
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A [Flow] of [List<Task>].*/
class DeletedTasksFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
): Flow<List<Task>> {

    override suspend fun collect(collector: FlowCollector<List<Task>>) {
        source.collect(DeletedTasksCollector(collector, repository))
    }
}
