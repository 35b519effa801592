package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] of the current focus item id stored in [Preferences], -1 if unset.*/
class CurrentFocusItemIdFlow(
    private val source: Flow<Preferences>
): Flow<Int> {

    /**
     * Every collect re-collects source, emitting one id per preferences snapshot, -1 if unset.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(CurrentFocusItemIdCollector(collector))
    }
}
