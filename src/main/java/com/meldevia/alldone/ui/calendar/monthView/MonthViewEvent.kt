/*
 * Immutable value holding one event's id, title, start and end times, color and two day indexes.
 */
package com.meldevia.alldone.ui.calendar.monthView

import java.util.Date

data class MonthViewEvent(val id: Long, val title: String, val startTS: Date,
                          val endTS: Date, val color: Int, val startDayIndex: Int, val originalStartDayIndex: Int)
