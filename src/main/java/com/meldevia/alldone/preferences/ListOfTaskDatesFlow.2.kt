package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ListOfTaskDatesFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>?> {
    override suspend fun collect(collector: FlowCollector<Set<String>?>) {
        // Each upstream snapshot gives one emission, even when the dates are unchanged.
        upstream.collect(ListOfTaskDatesCollector(collector))
    }
}
