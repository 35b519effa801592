/*
 * Maps each Preferences snapshot to the stored focus task item id and forwards it to the wrapped
 * collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] of [CurrentFocusItemIdFlow] .*/
class CurrentFocusItemIdCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val id = (value as Preferences)[UserPreferencesRepository.PreferencesKeys.FOCUS_TASKS_ITEM]
        // An absent key is reported downstream as -1.
        val currentFocusItemId = id ?: -1
        collector.emit(currentFocusItemId)
    }
}
