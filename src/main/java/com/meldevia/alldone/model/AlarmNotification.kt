/*
 * Describes one alarm by hour and minute, weekdays, repeat settings, a name, a description and an
 * optional date.
 */
package com.meldevia.alldone.model

import java.util.Date

data class AlarmNotification(
    val alarmNotificationId: Int,
    val hour: Int,
    val min: Int,
    val weekDays: List<Int>,
    val periodic: String = "",
    val repeat: String,
    val name: String,
    val description: String,
    val date: Date ?= null
)
