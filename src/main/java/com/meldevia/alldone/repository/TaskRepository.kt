/*
 * Wraps a task DAO, by default the one from DatabaseManager, so callers read and write domain Task
 * objects instead of database entities. Reads return Flows that convert each emission through
 * TaskMapper. Writes are suspend functions that either convert a whole Task to an entity first or
 * pass an id and one new field value straight to the DAO. Each single-field setter forwards a
 * caller-supplied lastUpdated date unchanged.
 */
package com.meldevia.alldone.repository

import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.db.dao.TaskDao
import com.meldevia.alldone.mapper.TaskMapper.toDomain
import com.meldevia.alldone.mapper.TaskMapper.toEntity
import com.meldevia.alldone.model.Task
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TaskRepository(private val taskDao: TaskDao = DatabaseManager.provideTaskDao()) {

    fun getTasksCount(fromDate: Date, toDate: Date): Flow<Int> {
        return taskDao.getTasksCount(fromDate, toDate)
    }

    val allTasks: Flow<List<Task>> get() {
        return taskDao.getTasks().map { taskEntities ->
            taskEntities.mapNotNull { it.toDomain() }

        }
    }

    /**
     * The nullable element type lets this emit null when the mapped entity yields no Task.
     */
    fun getTask(id: Int): Flow<Task?> =
        taskDao.getTask(id).map { it.toDomain() }

    suspend fun deleteTask(id: Int) {
        taskDao.deleteTask(id)
    }

    /**
     * When task is null or toEntity gives null, let is skipped, nothing is written and the call
     * returns null; otherwise it returns the DAO insert's result.
     */
    suspend fun insertOrReplace(task: Task?) = task.toEntity()?.let {
        taskDao.insertOrReplace(it)
    }

    suspend fun setTaskStatusDone(id: Int, lastUpdated: Date) =
        taskDao.setTaskDone(id, lastUpdated)

    suspend fun setTaskStatusInProgress(id: Int, lastUpdated: Date) =
        taskDao.setTaskInProgress(id, lastUpdated)

    suspend fun setTaskStatusTodo(id: Int, lastUpdated: Date) =
        taskDao.setTaskTodo(id, lastUpdated)

    suspend fun setTaskStatusNone(id: Int, lastUpdated: Date) =
        taskDao.setTaskNoProgress(id, lastUpdated)

    suspend fun setTaskPriorityCritical(id: Int, lastUpdated: Date) =
        taskDao.setTaskPriorityCritical(id, lastUpdated)

    suspend fun setTaskPriorityHigh(id: Int, lastUpdated: Date) =
        taskDao.setTaskPriorityHigh(id, lastUpdated)

    suspend fun setTaskPriorityMedium(id: Int, lastUpdated: Date) =
        taskDao.setTaskPriorityMedium(id, lastUpdated)

    suspend fun setTaskPriorityLow(id: Int, lastUpdated: Date) =
        taskDao.setTaskPriorityLow(id, lastUpdated)

    suspend fun setTaskPriorityNone(id: Int, lastUpdated: Date) =
        taskDao.setTaskPriorityNone(id, lastUpdated)

    suspend fun setTaskGroup(id: Int, group: String?, lastUpdated: Date) =
        taskDao.setTaskGroup(id, group, lastUpdated)

    suspend fun setTaskDate(id: Int, date: Date?, lastUpdated: Date) =
        taskDao.setTaskDate(id, date, lastUpdated)

    /**
     * collaborationIds defaults to null, so because lastUpdated follows it, callers that omit it
     * must pass lastUpdated by name.
     */
    suspend fun setTaskCollaboration(id: Int, collaborationIds: String? = null, lastUpdated: Date) =
        taskDao.setTaskCollaboration(id, collaborationIds, lastUpdated)

    suspend fun setTaskImageUrl(id: Int, url: String, lastUpdated: Date) =
        taskDao.setTaskImageUrl(id, url, lastUpdated)

    /**
     * The audio URL is stored through the DAO's sound-URL setter.
     */
    suspend fun setTaskAudioUrl(id: Int, url: String, lastUpdated: Date) =
        taskDao.setTaskSoundUrl(id, url, lastUpdated)

    suspend fun updateTaskDescription(id: Int, description: String, lastUpdated: Date) =
        taskDao.setTaskDescription(id, description, lastUpdated)

    /**
     * Same null handling as insertOrReplace: a null entity means no update and a null result.
     */
    suspend fun updateTask(task: Task) = task.toEntity()?.let {
        taskDao.updateTask(
            it
        )
    }

    suspend fun deleteAllTasksLocally() =
        taskDao.deleteAllTasks()

    /**
     * lastUpdated is stamped here with the current time instead of coming from the caller, unlike
     * the other setters.
     */
    suspend fun updateTaskBackendId(id: Int, taskId: Int){
        taskDao.updateTaskBackendId(
            id = id, // entity id
            backendId = taskId, // backend task id

            lastUpdated = Date()
        )
    }

}
