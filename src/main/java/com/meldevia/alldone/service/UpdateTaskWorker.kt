/*
 * Pushes one local task change to the server in the background, then brings local data and
 * reminders in line with it. doWork reads the task id and optional texts from the input Data and
 * loads the local row. If the row is gone, it deletes the server copy; otherwise it uploads the
 * task and stores the backend id that comes back. Last, it rewrites the matching reminder in user
 * preferences, under a lock shared by every worker instance.
 */
package com.meldevia.alldone.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class UpdateTaskWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * These repositories are built lazily on first use inside doWork, so constructing the worker
     * touches neither the database nor the network.
     */
    private val taskRepository: TaskRepository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    private val syncManager: SyncRepository by lazy { SyncRepository(NetworkManager.getAllDoneApi()) }
    val userPreferences: UserPreferencesRepository by lazy { UserPreferencesRepository(appContext) }

    override suspend fun doWork(): Result {

        Timber.d("Performing long running task in scheduled job")

        // Read the task to update from the input data
        val updatedTaskId = inputData.getString(WORKER_UPDATE_TASK_ID)?.toIntOrNull() ?: return Result.failure()
        val updatedTaskTitle = inputData.getString(WORKER_UPDATE_TASK_TITLE)
        val updatedTaskDesc = inputData.getString(WORKER_UPDATE_TASK_DESC)
        val updatedTaskDesc2 = inputData.getString(WORKER_UPDATE_TASK_DESC2)

        // Get the User Firebase ID
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return Result.failure()
        // When true, the refreshed task is written straight to the database; when false, it goes
        // to BusManager for the UI to apply.
        val withoutUI = inputData.getBoolean(WORKER_UPDATE_WITHOUT_UI, false)

        // Load the local task
        val task = taskRepository.getTask(updatedTaskId).firstOrNull()

        Timber.e("Performing long running task to update id: $updatedTaskId")

        // No local row means the task was deleted locally, so the server copy is deleted by the
        // backend id kept with the deleted task; one that never reached the server needs nothing.
        if (task == null) {
            // lastOrNull picks the most recent deletion record for this id, in case the same local
            // id was recorded more than once.
            val backendId = userPreferences.getDeletedTasks().firstOrNull()
                ?.lastOrNull { it.id == updatedTaskId }?.taskId ?: return Result.success()
            val deletedTask =
                syncManager.deleteAllTasks(userId, listOf(backendId)).firstOrNull()
                    ?: return Result.failure()
            Timber.e("Updated ${deletedTask.data?.toString()}")

        } else {
            // Push the task to the server
            val taskUpdateResponse = syncManager.updateTask(task).firstOrNull()
            // The server-assigned id comes only from the response data; a missing response or a
            // missing id makes the work fail.
            val serverTaskId = taskUpdateResponse?.data?.taskId ?: return Result.failure()
            // The returned backend id is stored against the local id before either refresh path
            // runs.
            taskRepository.updateTaskBackendId(updatedTaskId, serverTaskId)

            Timber.e("Performing long running task to update syncId: $serverTaskId group: ${task.groups}")
            // Both branches use a copy carrying the server id and the current time, so the saved
            // or posted task matches what was uploaded.
            if (withoutUI) {
                taskRepository.updateTask(
                    task.copy(taskId = serverTaskId, lastUpdated = Date())
                )
            } else {
                // Post a bus for a UI refresh
                BusManager.updateTasks(listOf(task.copy(taskId = serverTaskId, lastUpdated = Date())))
            }


            Timber.e("Performing long Updated Local: $updatedTaskId Server: $serverTaskId $withoutUI")

        }
        Timber.e("Performing long running DONE !")

        // Reminder text is touched only when a title or description came in the input.
        if (updatedTaskTitle != null || updatedTaskDesc != null) {
            // The launch returns at once, so doWork reports success without waiting for the
            // reminder write. The companion mutex stops concurrent read-modify-write cycles from
            // overwriting each other.
            GlobalScope.launch(Dispatchers.IO) { remindersMutex.withLock {
                val mutableList: MutableList<AlarmNotification> = mutableListOf()

                userPreferences.userReminders.firstOrNull()?.let {
                    mutableList.addAll(it)

                    val index =
                        mutableList.indexOfFirst { ntf -> ntf.alarmNotificationId == updatedTaskId }
                    if (index != -1) {

                        val itemToUpdate =
                            mutableList[index]
                        mutableList.removeAt(index)

                        // Example: a title of "" and a desc of "Buy milk" give the name "Buy
                        // milk". If both are empty or null, the reminder is removed and not
                        // re-added. A replaced reminder moves to the end of the list.
                        if (!(updatedTaskTitle.isNullOrEmpty() && updatedTaskDesc.isNullOrEmpty())) {
                            mutableList.add(
                                itemToUpdate.copy(
                                    name = updatedTaskTitle?.takeIf { it.isNotEmpty() } ?: updatedTaskDesc ?: "",
                                    description = updatedTaskDesc2
                                        ?: ""
                                )
                            )
                        }
                    }
                }

                // The whole list is saved back, even when no matching reminder was found.
                userPreferences.setUserReminders(mutableList.toList())
            } }
        }

        return Result.success()
    }

    companion object {
        /**
         * The lock lives in the companion object, so all worker instances in the process share it.
         */
        private val remindersMutex = Mutex()
    }
}
