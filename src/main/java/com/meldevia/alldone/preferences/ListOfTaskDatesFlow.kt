/*
 * Adapts a Preferences flow into a nullable set flow; each collect call runs one upstream
 * collection that routes every snapshot through a new ListOfTaskDatesCollector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListOfTaskDatesFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>?> {

    override suspend fun collect(collector: FlowCollector<Set<String>?>) {
        upstream.collect(ListOfTaskDatesCollector(collector))
    }
}
