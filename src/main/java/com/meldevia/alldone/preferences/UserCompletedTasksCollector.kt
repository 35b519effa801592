/*
 * Maps every Preferences snapshot to the USER_COMPLETED_TASKS count, emitting 0 when the key is
 * missing, so a store without that key reports zero.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.USER_COMPLETED_TASKS
import kotlinx.coroutines.flow.FlowCollector

class UserCompletedTasksCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[USER_COMPLETED_TASKS] ?: 0)
    }
}
