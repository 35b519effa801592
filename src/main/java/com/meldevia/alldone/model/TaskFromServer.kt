/*
 * Holds one task record as a server returns it; TaskResponse wraps one in its data field and
 * TasksListResponse wraps a list.
 */
package com.meldevia.alldone.model

/**
 * Only id, userId and lastUpdated are non-null, so every other field can come back absent.
 */
data class TaskFromServer(
    val id: Int,
    val userId: String,
    val title: String?,
    val task: String?,
    val startDate: PlannduDateWrapper?,
    val lastUpdated: PlannduDateWrapper,
    val status: String?,
    val groups: String?,
    val repeat: String?,
    val priority: String?,
    val bgColor: String?,
    val latitude: Double?,
    val longitude: Double?,
    val distance: String?,
    val imageUrl: String?,
    val draw: String?,
    val voiceUrl: String?,
    val fileUrl: String?,
    val duration: Int?,
    val collaboratorId: String?

)
