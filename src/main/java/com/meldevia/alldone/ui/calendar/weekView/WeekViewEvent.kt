package com.meldevia.alldone.ui.calendar.weekView

import java.util.Calendar

/**
 * A block drawn by [WeekView] from [startTime] to [endTime], showing [name] on [color].
 */
class WeekViewEvent(
    val id: Long,
    val startTime: Calendar,
    val endTime: Calendar,
    title: String?,
    val color: Int
) {
    val name: String? = title

    /** The event's day as year * 1000 + day of year, so later days compare greater. */
    val myday: Int
        get() = startTime.get(Calendar.YEAR) * 1000 + startTime.get(Calendar.DAY_OF_YEAR)
}
