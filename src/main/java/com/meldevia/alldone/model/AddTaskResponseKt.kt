/*
 * Converts server task payloads into the app's Task model. getTaskFromResponse passes the fields
 * in the constructor's order, turning date wrappers into Date values and status, priority and
 * colour strings into enums. Each converted task also gets a fresh id from View.generateViewId.
 */
@file:JvmName("AddTaskResponseKt")

package com.meldevia.alldone.model

import android.view.View

import java.util.Calendar
import java.util.Date

fun TaskFromServer.getTaskFromResponse(): Task {
    return Task(
        View.generateViewId(), this.id, this.userId,
        this.title, this.task, this.startDate?.getDateFromWrapper(),
        this.lastUpdated.getDateFromWrapper(), this.groups, this.repeat, this.status.toTaskStatus(),
        this.priority.toTaskPriority(), this.bgColor.toBgColor(), this.latitude, this.longitude, this.distance,
        this.imageUrl, this.voiceUrl, this.duration, this.collaboratorId
    )
}

/**
 * Builds the value in the device's default time zone with seconds and milliseconds zeroed. For
 * example, month 3, day 5, hour 9 and minute 30 set Calendar month 2, which is March, at
 * 09:30:00.000.
 */
fun PlannduDateWrapper.getDateFromWrapper(): Date {
    return Calendar.getInstance().apply {
        this[Calendar.YEAR] = date.year
        // Server months are 1-based, Calendar months are 0-based
        this[Calendar.MONTH] = date.month - 1
        this[Calendar.DAY_OF_MONTH] = date.day
        this[Calendar.HOUR_OF_DAY] = this@getDateFromWrapper.time.hour
        this[Calendar.MINUTE] = this@getDateFromWrapper.time.minute
        this[Calendar.SECOND] = 0
        this[Calendar.MILLISECOND] = 0
    }.time
}

/**
 * Uppercases the text before the lookup, so lower-case server values still match. Null stays null,
 * and an unknown name makes valueOf throw IllegalArgumentException.
 */
private fun String?.toTaskStatus() = this?.uppercase()?.let { TaskStatus.valueOf(it) }

private fun String?.toTaskPriority() = this?.uppercase()?.let { TaskPriority.valueOf(it) }

/**
 * Unlike status and priority, this name is matched without uppercasing, and null falls back to
 * WHITE.
 */
fun String?.toBgColor() = this?.let { BgColor.valueOf(it) } ?: BgColor.WHITE
