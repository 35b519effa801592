package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.ui.calendar.dayView.CalendarSelectionManager
import java.util.Date

/** Lets every calendar item be selected. */
class AllSelectableManager : CalendarSelectionManager {
    /**
     * Position and date are ignored, so no item is ever refused.
     */
    override fun canBeItemSelected(position: Int, date: Date): Boolean = true
}
