package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] of the calendar mode stored in [Preferences], 0 if unset.*/
class CalendarModeFlow(
    private val source: Flow<Preferences>
): Flow<Int> {

    /**
     * Every collect re-collects source and emits one mode per preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(CalendarModeCollector(collector))
    }
}
