/*
 * Used by StatusTodoCountFlow to turn each Preferences snapshot into the STATUS_TODO_COUNT value
 * for the wrapped Int collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StatusTodoCountCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, zero is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.STATUS_TODO_COUNT] ?: 0)

}
