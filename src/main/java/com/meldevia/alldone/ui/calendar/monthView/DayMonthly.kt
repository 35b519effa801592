package com.meldevia.alldone.ui.calendar.monthView

import java.util.Date

/**
 * One cell of a month page: [value] is the day of month, [code] the day as [DAYCODE_PATTERN],
 * [date] its midnight, and [dayEvents] the events starting on it.
 */
data class DayMonthly(
    val value: Int,
    val isThisMonth: Boolean,
    val isToday: Boolean,
    val code: String,
    val date: Date,
    val dayEvents: List<Event> = emptyList()
)
