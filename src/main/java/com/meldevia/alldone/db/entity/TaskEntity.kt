/*
 * Maps each task row to a Room entity. Its fields become the table's columns, and task_id and
 * last_updated are renamed explicitly.
 */
package com.meldevia.alldone.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import java.util.Date

@Entity(tableName = "task")
data class TaskEntity(
        @PrimaryKey(autoGenerate = true) var id: Int = 0,
        @ColumnInfo(name = "task_id") var taskId: Int?,
        var userId: String,
        var title: String?,
        var task: String?,
        var startDate: Date?,
        @ColumnInfo(name = "last_updated")
        var lastUpdated: Date?,
        var groups: String?,
        var repeat: String?,
        var status: TaskStatus?,
        var priority: TaskPriority?,
        var bgColor: BgColor?,
        var latitude: Double?,
        var longitude: Double?,
        var distance: String?,
        var imageUrl: String?,
        var voiceUrl: String?,
        var duration: Int?,
        var collaboratorId: String?
)
