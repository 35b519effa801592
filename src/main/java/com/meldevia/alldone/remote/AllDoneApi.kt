/*
 * Declares the Retrofit endpoints the app uses against its backend for accounts, avatars, tasks,
 * collaborators, points, badges and task files. Every call is a suspend function, so the caller
 * resumes with the parsed response or gets an exception on failure. Most routes identify the
 * caller through a user_id header and carry data in form fields. Multipart routes send identifiers
 * as text parts beside the file. Functions without a declared return type complete with Unit and
 * discard any response body.
 */
package com.meldevia.alldone.remote

import com.meldevia.alldone.model.AddTaskResponse
import com.meldevia.alldone.model.PointsResponse
import com.meldevia.alldone.model.SignUpResponse
import com.meldevia.alldone.model.SimpleSuccessResponse
import com.meldevia.alldone.model.TaskResponse
import com.meldevia.alldone.model.TasksListResponse
import com.meldevia.alldone.model.UploadResponse
import com.meldevia.alldone.model.UserResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface AllDoneApi {
    // REGION USER
    @FormUrlEncoded
    @POST("users/sign-up")
    suspend fun completeSignup(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("display_name") name: String,
        @Field("user_id") userId: String,
    ): SignUpResponse

    /**
     * Identifies the profile by an email header rather than by user_id.
     */
    @GET("users/profile")
    suspend fun getUserProfile(
        @Header("email") email: String,
    ): UserResponse

    @POST("users/deactivate")
    suspend fun deactivateUser(
        @Header("user_id") userId: String,
        @Header("email") email: String,
    ): SimpleSuccessResponse

    /**
     * Retrofit leaves out a form field whose value is null, so passing null for email or name
     * omits that field from the request.
     */
    @FormUrlEncoded
    @POST("users/profile")
    suspend fun updateUserProfile(
        @Header("user_id") userId: String,
        @Field("email") email: String?,
        @Field("display_name") name: String?,
    ): SimpleSuccessResponse

    /**
     * The unnamed file part must carry its own form-data name, for example from
     * MultipartBody.Part.createFormData.
     */
    @Multipart
    @POST("users/avatar")
    suspend fun uploadAvatar(
        @Part("user_id") user_id: RequestBody,
        @Part file: MultipartBody.Part,
    ): UploadResponse

    @GET("users/avatar")
    suspend fun downloadAvatar(
        @Header("url") url: String,
        @Header("user_id") userId: String,
    ): UploadResponse

    @GET("users/avatar/collab")
    suspend fun downloadCollabAvatar(
        @Header("email") email: String,
        @Header("target_id") targetId: String,
    ): UploadResponse

    @POST("users/avatar/delete")
    suspend fun deleteAvatar(
        @Header("user_id") userId: String,
    ): SimpleSuccessResponse

    // REGION TASKS W/ FILE/VOICE MEMO ROUTES
    @GET("tasks")
    suspend fun getTasks(
        @Header("user_id") userId: String,
    ): TasksListResponse

    /**
     * The id is substituted into the path, so taskId 42 requests task/42.
     */
    @GET("task/{id}")
    suspend fun getTask(
        @Header("user_id") userId: String,
        @Path("id") taskId: Int,
    ): TaskResponse

    /**
     * A null task_id header is omitted, as is each null field, so lastUpdated is the only field
     * that is always sent. Doubles are written as their text, so latitude 51.5 becomes "51.5".
     */
    @FormUrlEncoded
    @POST("tasks")
    suspend fun addOrUpdateTask(
        @Header("task_id") taskId: Int?,
        @Header("user_id") userId: String,
        @Field("task") task: String?,
        @Field("status") status: String?,
        @Field("title") title: String?,
        @Field("last_updated") lastUpdated: String,
        @Field("start_date") startDate: String?,
        @Field("groups") groups: String?,
        @Field("repeat") repeat: String?,
        @Field("priority") priority: String?,
        @Field("tags") tags: String?,
        @Field("bg_color") bgColor: String?,
        @Field("latitude") latitude: Double?,
        @Field("longitude") longitude: Double?,
        @Field("distance") distance: String?,
        @Field("image_url") imageUrl: String?,
        @Field("draw") draw: String?,
        @Field("voiceUrl") voiceUrl: String?,
        @Field("file_url") fileUrl: String?,
        @Field("duration") duration: String?,
        @Field("collaborator_id") collaboratorsIds: String?,
    ): AddTaskResponse

    /**
     * Retrofit repeats the field once per list element, so ids ["3","7"] are sent as
     * task_ids=3&task_ids=7.
     */
    @FormUrlEncoded
    @POST("tasks/delete")
    suspend fun deleteTask(
        @Field("task_ids") taskIds: List<String>,
        @Header("user_id") userId: String,
    ): SimpleSuccessResponse

    /**
     * collaborator_id is left out when null, and the response carries the resulting task list.
     */
    @FormUrlEncoded
    @POST("tasks/collaborate/update")
    suspend fun updateCollaboratorAndGetTasks(
        @Header("user_id") userId: String,
        @Field("collaborator_id") collaborators: String?,
    ): TasksListResponse

    /**
     * Returns Unit despite its name, so any body the server sends back is ignored.
     */
    @FormUrlEncoded
    @POST("tasks/collaborate/delete")
    suspend fun deleteCollaboratorAndGetTasks(
        @Header("user_id") userId: String,
        @Header("task_id") taskId: String,
        @Field("collaborator_id") collaborators: String,
    )

    @FormUrlEncoded
    @POST("tasks/collaborate")
    suspend fun addCollaborate(
        @Header("user_id") userId: String,
        @Header("link") link: String,
        @Field("display_name") name: String,
    )

    // REGION POINTS
    @GET("points")
    suspend fun getUserPoints(
        @Header("user_id") userId: String,
    ): PointsResponse

    @FormUrlEncoded
    @POST("point")
    suspend fun addPoints(
        @Header("user_id") userId: String,
        @Field("points") num: Int,
        @Field("type") type: String,
        @Field("date") date: String
    )

    /**
     * The Kotlin parameter completed is sent as the tick field, and each counter goes as decimal
     * text.
     */
    @FormUrlEncoded
    @POST("updatepoints")
    suspend fun fixPointsMigration(
        @Header("user_id") userId: String,
        @Field("tick") completed: Int,
        @Field("focus") focus: Int,
        @Field("invite") invite: Int,
    )

    @FormUrlEncoded
    @POST("badges")
    suspend fun updateBadges(
        @Header("user_id") userId: String,
        @Field("badges") badges: String,
    )

    @GET("file/{task_id}")
    suspend fun downloadFile(
        @Header("url") url: String,
        @Header("user_id") userId: String,
        @Path("task_id") taskId: String,
    ): UploadResponse

    /**
     * user_id and task_id travel as separate text parts ahead of the file part.
     */
    @Multipart
    @POST("file/upload")
    suspend fun uploadFile(
        @Part("user_id") userId: RequestBody,
        @Part("task_id") taskId: RequestBody,
        @Part file: MultipartBody.Part,
    ): UploadResponse
}
