/*
 * Maps each Preferences snapshot to the set stored under USER_LIST_TASKS_DATE and forwards it
 * downstream; an absent key is passed on as null, with no default.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.USER_LIST_TASKS_DATE
import kotlinx.coroutines.flow.FlowCollector

class ListOfTaskDatesCollector(private val collector: FlowCollector<Set<String>?>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[USER_LIST_TASKS_DATE])
    }
}
