/*
 * Decodes the JSON deleted-task list in each Preferences snapshot into Task objects with the
 * repository's Gson instance, then emits one list per snapshot downstream.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.model.Task
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/** [FlowCollector] of [DeletedTasksFlow] .*/
class DeletedTasksCollector<T>(
    private val collector: FlowCollector<List<Task>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val type = GetDeletedTasksTypeToken().type
        val tasks: List<Task> = try {
            with(repository) {
                // A missing key is parsed as "[]", which yields an empty list.
                gson.fromJson<List<Task>>(
                    (value as Preferences)[UserPreferencesRepository.PreferencesKeys.DELETED_TASKS_LIST] ?: "[]", type
                )
            }
        } catch (e: Exception) {
            Timber.e("getDeletedTasks ${e.message}")
            // A parse or cast failure is logged and emitted as an empty list, so the exception
            // does not end the flow.
            listOf()
        }
        collector.emit(tasks)
    }
}
