/*
 * Pulls the signed-in user's tasks from the remote API and merges them into the local task store.
 * Local tasks are read once as a snapshot, remote tasks are fetched for the Firebase uid, and each
 * remote task either updates its matching local row or is inserted when no match exists. No
 * signed-in user yields failure; a null remote list or any exception yields success.
 */
package com.meldevia.alldone.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber
import java.util.Date

class GetAllTasksWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    private val taskRepository: TaskRepository by lazy {
        TaskRepository(DatabaseManager.provideTaskDao())
    }

    private val syncManager: SyncRepository by lazy {
        SyncRepository(
            api = NetworkManager.getAllDoneApi()
        )
    }

    private val firebaseAuth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    override suspend fun doWork(): Result {
        try {
            // The snapshot is taken before the loop, so writes made during the loop are not seen
            // by later matches.
            val localTasks = taskRepository.allTasks.firstOrNull()?.filterNotNull() ?: emptyList()
            val owner = firebaseAuth.currentUser?.uid ?: return Result.failure()
            val remoteData = syncManager.getTasks(owner = owner) ?: return Result.success()

            for (item in remoteData) {
                // Matching is by taskId, and the first local hit wins.
                val correspondingLocal = localTasks.firstOrNull { it.taskId == item.taskId }
                if (correspondingLocal != null) {
                    // update case where remote content is more recent than local content
                    if (
                        (item.lastUpdated?.after(correspondingLocal.lastUpdated) == true) ||
                        (correspondingLocal.collaboratorId == null && item.collaboratorId != null) ||
                        (correspondingLocal.collaboratorId != null && item.collaboratorId == null)
                        // remove collaboration : update local task
                    ) {
                        // Other fields, such as taskId, stay from the local row. lastUpdated
                        // becomes the current time, not the remote timestamp.
                        taskRepository.updateTask(
                            correspondingLocal.copy(
                                title = item.title,
                                task = item.task,
                                groups = item.groups,
                                lastUpdated = Date(),
                                status = item.status,
                                priority = item.priority,
                                imageUrl = item.imageUrl,
                                voiceUrl = item.voiceUrl,
                                collaboratorId = item.collaboratorId
                            )
                        )
                    }
                } else {
                    // A remote-only task is inserted only if it has a collaboratorId that no local
                    // task already carries; others are skipped.
                    if (item.collaboratorId != null) {
                        val otherTaskWithThatCollaboratorId = localTasks.firstOrNull { it.collaboratorId == item.collaboratorId }
                        if(otherTaskWithThatCollaboratorId == null) {
                            // insert case where remote exists but local doesn't
                            taskRepository.insertOrReplace(item)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // The error is only logged and success is still returned, so a failed sync is not
            // retried.
            Timber.e("ERROR GET TASKS ${e.message}")
        }

        return Result.success()
    }
}
