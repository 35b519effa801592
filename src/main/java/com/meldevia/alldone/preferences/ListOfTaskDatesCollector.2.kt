package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class ListOfTaskDatesCollector(private val collector: FlowCollector<Set<String>?>): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent; no default set is substituted.
        val preferences = value[UserPreferencesRepository.PreferencesKeys.USER_LIST_TASKS_DATE]
        collector.emit(preferences)
    }
}
