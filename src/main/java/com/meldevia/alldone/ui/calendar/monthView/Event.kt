package com.meldevia.alldone.ui.calendar.monthView

import java.util.Date

/**
 * An entry shown on a month page. The month view reads [startTS], [title] and [color]; the other
 * fields are carried as the callers fill them.
 */
data class Event(
    val id: Long,
    val startTS: Date?,
    val endTS: Date,
    val title: String,
    val description: String,
    val reminder1Minutes: Long,
    val reminder2Minutes: Long,
    val reminder3Minutes: Long,
    val location: String?,
    val flags: Int,
    val color: Int,
    val type: Int
)
