package com.meldevia.alldone.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.meldevia.alldone.db.entity.TaskEntity
import java.util.Date
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {

    /**
     * BETWEEN includes both bounds, so a task starting exactly at fromDate or toDate is counted.
     * Rows with a null startDate are never counted.
     */
    @Query("SELECT count(*) FROM task WHERE startDate BETWEEN :fromDate and :toDate")
    fun getTasksCount(fromDate: Date, toDate: Date): Flow<Int>

    @Query("SELECT * FROM task ORDER BY startDate ASC")
    fun getTasks(): Flow<List<TaskEntity>>

    /**
     * Emits null while no row has this id, for example after deleteTask.
     */
    @Query("SELECT * FROM task WHERE id = :id")
    fun getTask(id: Int): Flow<TaskEntity?>

    @Update
    suspend fun updateTask(task: TaskEntity)

    /**
     * Stores the server-side id in task_id and leaves the local primary key unchanged, so the two
     * ids stay distinct.
     */
    @Query("UPDATE task SET task_id = :backendId, last_updated = :lastUpdated WHERE id = :id")
    suspend fun updateTaskBackendId(id: Int, backendId: Int, lastUpdated: Date)

    @Query("UPDATE task SET status = 'TODO', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskTodo(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET status = 'DONE', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskDone(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET status = 'IN_PROGRESS', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskInProgress(id: Int, lastUpdated: Date)

    /**
     * Clearing status to NULL matches the nullable status field on TaskEntity.
     */
    @Query("UPDATE task SET status = NULL, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskNoProgress(id: Int, lastUpdated: Date)

    /**
     * With REPLACE, an entity whose id already exists replaces that row. An entity with id 0 gets
     * a generated id. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(task: TaskEntity): Long

    @Query("DELETE FROM task WHERE id = :id")
    suspend fun deleteTask(id: Int)

    @Query("DELETE  FROM task")
    suspend fun deleteAllTasks()

    @Query("UPDATE task SET priority = 'LOW', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskPriorityLow(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET priority = 'MEDIUM', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskPriorityMedium(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET priority = 'HIGH', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskPriorityHigh(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET priority = 'CRITICAL', last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskPriorityCritical(id: Int, lastUpdated: Date)

    @Query("UPDATE task SET priority = NULL, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskPriorityNone(id: Int, lastUpdated: Date)

    /**
     * A null date clears startDate. The task then drops out of getTasksCount, and SQLite sorts it
     * first in getTasks' ascending order.
     */
    @Query("UPDATE task SET startDate = :date, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskDate(id: Int, date: Date?, lastUpdated: Date)

    @Query("UPDATE task SET groups = :group, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskGroup(id: Int, group: String?, lastUpdated: Date)

    @Query("UPDATE task SET collaboratorId = :collaboration, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskCollaboration(id: Int, collaboration: String?, lastUpdated: Date)

    /**
     * The column named task holds the description text, separate from title.
     */
    @Query("UPDATE task SET task = :desc, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskDescription(id: Int, desc: String?, lastUpdated: Date)

    @Query("UPDATE task SET voiceUrl = :url, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskSoundUrl(id: Int, url: String?, lastUpdated: Date)

    @Query("UPDATE task SET imageUrl = :url, last_updated = :lastUpdated WHERE id = :id")
    suspend fun setTaskImageUrl(id: Int, url: String?, lastUpdated: Date)

}
