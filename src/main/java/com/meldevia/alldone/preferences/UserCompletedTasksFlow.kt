/*
 * Adapts the Preferences flow into an Int flow of completed-task counts; each collect runs
 * upstream.collect with its own UserCompletedTasksCollector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserCompletedTasksFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(UserCompletedTasksCollector(collector))
    }
}
