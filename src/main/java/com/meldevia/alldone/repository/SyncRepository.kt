/*
 * Wraps AllDoneApi calls for tasks, collaborators, points, badges, avatars and account removal,
 * turning responses into model objects and catching errors. The API instance is taken once, when
 * the repository is constructed, so a null API means no request is sent, and a later token change
 * in NetworkManager does not reach an existing repository. The reads return null on failure, and
 * the collaborator, badge and points updates only log. The task and account changes report through
 * a callbackFlow that emits at most one Resource. Avatar downloads arrive as Base64 text, which is
 * decoded into a file the caller supplies.
 */
package com.meldevia.alldone.repository

import android.util.Base64

import com.meldevia.alldone.model.Point
import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.SimpleSuccessResponse
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.UploadResponse
import com.meldevia.alldone.model.getPointsFromResponse
import com.meldevia.alldone.model.getTaskFromResponse
import com.meldevia.alldone.remote.AllDoneApi
import com.meldevia.alldone.remote.NetworkManager

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

class SyncRepository (
    private val api: AllDoneApi? = NetworkManager.allDoneApi
){

    suspend fun addCollaborators(collaboratorIds: String?, userId: String) : List<Task>? {
        try {
            // Each task in data goes through getTaskFromResponse. A null API, null data or any
            // exception all give null, so callers cannot tell these cases apart.
            return api?.updateCollaboratorAndGetTasks(
                userId,
                collaboratorIds
            )?.data?.map { task -> task.getTaskFromResponse() }
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
            return null
        }
    }

    suspend fun deleteCollaborator(collaboratorEmails: String,
                                   userId: String,
                                   taskId: String) : Boolean  {
        try {
            // The response is ignored; the result is false only when this call throws.
            api?.deleteCollaboratorAndGetTasks(
                userId,
                taskId,
                collaboratorEmails
            )
            return true
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
        return false
    }

    suspend fun inviteCollaborator(userId: String,
                           links: String,
                           name: String) {
        try {
            // Errors are only logged; the caller gets no result in either case.
            api?.addCollaborate(
                userId,
                links,
                name
            )
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
    }

    suspend fun updateBadges(userId: String,
                        badges: String) {
        try {
            api?.updateBadges(
                userId,
                badges
            )
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
    }

    suspend fun addUserPoints(userId: String,
                         points: Int,
                         reason: String) {
        // The timestamp is taken before the request, in the device's default time zone.
        val date = formatDateForBackend(Date())
        try {
            api?.addPoints(
                userId,
                points,
                reason,
                date
            )
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
    }

    suspend fun getUserPoints(userId: String): List<Point>? {
        try {
            // Unlike the other reads, the whole response, not its data field, goes to
            // getPointsFromResponse.
            return api?.getUserPoints(
                userId
            )?.let { response -> response.getPointsFromResponse() }
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun getTask(userId: String,
                        taskId: Int): Task? {
        try {
            return api?.getTask(
                userId,
                taskId
            )?.data?.let { taskResponse -> taskResponse.getTaskFromResponse() }
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun getTasks(owner: String): List<Task>? {
        try {
            return api?.getTasks(owner)?.data?.map {
                it.getTaskFromResponse()
            }
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
            return null
        }
    }

    suspend fun getCollabProfilePic(email: String, id: String, file: File): File? {
        try {
            val response = api?.downloadCollabAvatar(
                email,
                id
            )
            val imageString: String? = response?.data

            // Null or empty data means there is no image, and the file is not opened.
            if (imageString.isNullOrEmpty()) {
                return null
            }

            // A malformed Base64 string throws IllegalArgumentException, which the outer catch
            // logs before returning null.
            val imgByte = Base64.decode(imageString, Base64.DEFAULT)
            var fileOutputStream: FileOutputStream
            try {
                // Opening the stream truncates any existing file, so its old content is gone from
                // here on, even if the write later fails.
                fileOutputStream = FileOutputStream(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            }
            val bos = BufferedOutputStream(fileOutputStream)
            try {
                bos.write(imgByte)
            } catch (e: IOException) {
                Timber.e("IO ERROR ${e.message}")
                return null
            } finally {
                // close flushes the buffer and is run in finally so the stream is released after a
                // failed write too; a failed close is only logged, and the file is still returned.
                try {
                    bos.close()
                } catch (e: IOException) {
                    Timber.e("IO ERROR ${e.message}")
                }
            }
            // Returns the same File object that was passed in, now holding the decoded bytes.
            return file

        }catch (e: Exception){
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun getProfilePic(userId: String, url: String, file: File): File? {
        try {
            // This inner catch turns a failed request into a null response, so it ends at the
            // no-image branch below rather than in the outer catch.
            val response: UploadResponse? = try {
                        api?.downloadAvatar(
                            url,
                            userId
                        )
                    }catch (e: Exception) {
                        null
                    }
            val imageString: String? = response?.data

            if (imageString.isNullOrEmpty()) {
                Timber.e("WE HAVE NO IMMAGE")
                return null
            }

            val imgByte = Base64.decode(imageString, Base64.DEFAULT)
            var fileOutputStream: FileOutputStream
            try {
                fileOutputStream = FileOutputStream(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            }
            val bos = BufferedOutputStream(fileOutputStream)
            try {
                bos.write(imgByte)
            } catch (e: IOException) {
                Timber.e("IO ERROR ${e.message}")
                return null
            } finally {
                try {
                    bos.close()
                } catch (e: IOException) {
                    Timber.e("IO ERROR ${e.message}")
                }
            }
            return file

        }catch (e: Exception){
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun uploadProfilePic(userId: String, imageName: String, imagePath: String): String? {
        Timber.e("uploading $imageName")
        // userId is sent as a text/plain part, and the image goes in a part named "jpg" with
        // imageName as its file name.
        val name = userId.toRequestBody("text/plain".toMediaType())
        val jpg = MultipartBody.Part.createFormData(
            name = "jpg",
            filename = imageName,
            body = File(imagePath)
                .asRequestBody("image/jpg".toMediaType())
        )
        try {
            val response = api?.uploadAvatar(
                name,
                jpg
            )
            return response?.data
        } catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun deleteAvatar(userId: String) : String? {
        try {
            val response = api?.deleteAvatar(
                userId
            )
            return response?.data
        }catch (e: Exception) {
            Timber.e("ERROR ${e.message}")
        }
        return null
    }

    suspend fun updateTask(task: Task): Flow<Resource<Task>> {
        // callbackFlow is cold, so each collection sends the request again.
        return callbackFlow {

            try {
                // The modification time is always now; startDate is formatted only when present.
                val response = api?.addOrUpdateTask(
                    task.taskId,
                    task.userId,
                    task.task,
                    task.status?.name,
                    task.title,
                    formatDateForBackend(Date()),
                    task.startDate?.let { formatDateForBackend(it) },
                    task.groups,
                    task.repeat,
                    task.priority?.name,
                    null,
                    task.bgColor?.name,
                    task.latitude,
                    task.longitude,
                    task.distance,
                    task.imageUrl,
                    null,
                    task.voiceUrl,
                    null,
                    null,
                    task.collaboratorId
                )
                // A null API or null data sends nothing. An exception in getTaskFromResponse
                // reaches the catch and becomes an error Resource.
                response?.data?.let { updatedTask ->
                    trySend(Resource.success(updatedTask.getTaskFromResponse()))
                }
            } catch (e: Exception) {
                trySend(Resource.error(data = null, message = e.message ?: ""))
                Timber.e("UPDATE TASK ERROR !!! ${e.message}")
            }

            // Nothing closes the channel after the single send, so the flow ends only when its
            // collector cancels; if nothing was sent, a collector waiting for a value keeps
            // waiting.
            awaitClose{ close() }
        }
    }

    suspend fun deleteAllTasks(userId: String, list: List<Int>): Flow<Resource<SimpleSuccessResponse>> {
        return callbackFlow {
            try {
                // For example, [3, 17] becomes ["3", "17"].
                val ids = list.map { id -> id.toString() }
                val response = api?.deleteTask(
                    ids,
                    userId
                )
                response?.let { trySend(Resource.success(it)) }
            } catch (e: Exception) {
                Timber.e("ERRORR DELETING TASK $list ${e.message}")
                trySend(Resource.error(data = null, message = e.message ?: ""))
            }

            awaitClose { close() }
        }
    }

    suspend fun deleteUserAccount(userId: String, email: String): Flow<Resource<SimpleSuccessResponse>> {
        return callbackFlow {
            try {
                // On an exception an error value is emitted and the error is logged.
                val response = api?.deactivateUser(
                    userId,
                    email
                )
                response?.let { trySend(Resource.success(it)) }
            } catch (e: Exception) {
                Timber.e("ERRORR DELETING ACCOUNT ${e.message}")
                trySend(Resource.error(data = null, message = e.message ?: ""))
            }

            awaitClose { close() }
        }
    }
}

/**
 * A new SimpleDateFormat is made per call because instances are not thread-safe. It uses the
 * default time zone and gives time to the second with no zone offset.
 */
private fun formatDateForBackend(date: Date): String {
    val pattern = "yyyy-MM-dd'T'HH:mm:ss"
    val simpleDateFormat = SimpleDateFormat(pattern)
    return simpleDateFormat.format(date)
}
