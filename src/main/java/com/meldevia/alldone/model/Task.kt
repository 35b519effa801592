/*
 * Task record where userId is the only non-null field besides id, which defaults to zero.
 */
package com.meldevia.alldone.model

import java.util.Date

/**
 * Properties declared var can change in place, which changes this data class's equals and hashCode
 * results.
 */
data class Task(
    val id: Int = 0,
    val taskId: Int? = null,
    val userId: String,
    val title: String?,
    val task: String?,
    var startDate: Date?,
    var lastUpdated: Date?,
    var groups: String?,
    var repeat: String?,
    val status: TaskStatus?,
    val priority: TaskPriority?,
    val bgColor: BgColor?,
    var latitude: Double?,
    var longitude: Double?,
    var distance: String?,
    var imageUrl: String?,
    var voiceUrl: String?,
    var duration: Int?,
    var collaboratorId: String?
)
