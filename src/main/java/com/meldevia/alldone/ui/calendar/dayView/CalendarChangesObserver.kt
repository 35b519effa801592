package com.meldevia.alldone.ui.calendar.dayView

import java.util.Date

/**
 * Told when the selected day of a [SingleRowCalendar] changes.
 */
interface CalendarChangesObserver {
    fun whenSelectionChanged(isSelected: Boolean, position: Int, date: Date) {}
}
