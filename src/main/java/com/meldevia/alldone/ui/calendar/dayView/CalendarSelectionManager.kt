package com.meldevia.alldone.ui.calendar.dayView

import java.util.Date

/**
 * Decides whether a tapped day of a [SingleRowCalendar] may become the selected one.
 */
interface CalendarSelectionManager {
    fun canBeItemSelected(position: Int, date: Date): Boolean
}
