/*
 * Counts tasks on the day held by the given Calendar by moving it to that day's start and end,
 * then reading the view model's count over that span.
 */
package com.meldevia.alldone.ui.calendar

import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.firstOrNull

suspend fun CoroutineScope.countCurrentDayItems(
    cal: Calendar,
    fragment: CalendarFragment
): Int {
    // This changes the caller's Calendar, which is left at 23:59:59.
    cal.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val start = cal.time

    cal.apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 0)
    }
    val end = cal.time

    return async {
        // An empty flow gives 0.
        fragment.mainViewModel.getTasksCount(start, end).firstOrNull() ?: 0
    }.await()
}
