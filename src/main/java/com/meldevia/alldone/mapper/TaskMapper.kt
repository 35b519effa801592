/*
 * Converts between the database TaskEntity and the domain Task by copying nineteen fields
 * one-to-one by name, with no transformation. Both functions are extensions declared inside the
 * object, so callers need TaskMapper in scope, for example through with(TaskMapper) or an import
 * of the function. A null receiver yields null instead of throwing, so nullable lookup results can
 * be mapped directly.
 */
package com.meldevia.alldone.mapper

import com.meldevia.alldone.db.entity.TaskEntity
import com.meldevia.alldone.model.Task

object TaskMapper {
    /**
     * The argument list mirrors toEntity, so a field added to both types must be added to both
     * mappers.
     */
    fun TaskEntity?.toDomain(): Task? {
        return this?.let {
            Task(
                id = it.id,
                taskId = it.taskId,
                userId = it.userId,
                title = it.title,
                task = it.task,
                startDate = it.startDate,
                lastUpdated = it.lastUpdated,
                groups = it.groups,
                repeat = it.repeat,
                status = it.status,
                priority = it.priority,
                bgColor = it.bgColor,
                latitude = it.latitude,
                longitude = it.longitude,
                distance = it.distance,
                imageUrl = it.imageUrl,
                voiceUrl = it.voiceUrl,
                duration = it.duration,
                collaboratorId = it.collaboratorId
            )
        }
    }

    fun Task?.toEntity(): TaskEntity? {
        return this?.let {
            TaskEntity(
                id = it.id,
                taskId = it.taskId,
                userId = it.userId,
                title = it.title,
                task = it.task,
                startDate = it.startDate,
                lastUpdated = it.lastUpdated,
                groups = it.groups,
                repeat = it.repeat,
                status = it.status,
                priority = it.priority,
                bgColor = it.bgColor,
                latitude = it.latitude,
                longitude = it.longitude,
                distance = it.distance,
                imageUrl = it.imageUrl,
                voiceUrl = it.voiceUrl,
                duration = it.duration,
                collaboratorId = it.collaboratorId
            )
        }
    }
}
