/*
 * Maps each Preferences snapshot to its stored calendar mode and forwards that integer to the
 * wrapped collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] of [CalendarModeFlow] .*/
class CalendarModeCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value that is not Preferences fails this cast with ClassCastException.
        val preference = (value as Preferences)[UserPreferencesRepository.PreferencesKeys.CALENDAR_MODE]
        val i = preference ?: 0
        collector.emit(i)
    }
}
