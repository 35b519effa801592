/*
 * Used by UserVisitsFlow to turn each Preferences snapshot into the USER_VISITS_COUNT string set
 * for the wrapped collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserVisitsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, an empty set is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_VISITS_COUNT] ?: setOf())

}
