package com.meldevia.alldone.ui.calendar.dayView

import java.util.Date

/**
 * Chooses the layout of each day cell of a [SingleRowCalendar] and fills it.
 */
interface CalendarViewManager {
    /** Layout resource of the cell at [position]; cells with different layouts get different view types. */
    fun setCalendarViewResourceId(position: Int, date: Date, isSelected: Boolean): Int

    fun bindDataToCalendarView(
        holder: SingleRowCalendarAdapter.CalendarViewHolder,
        date: Date,
        position: Int,
        isSelected: Boolean
    )
}
