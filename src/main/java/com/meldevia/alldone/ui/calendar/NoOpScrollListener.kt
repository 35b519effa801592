package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.ui.calendar.weekView.WeekView
import java.util.Calendar

/** Ignores changes of the first visible day in the [WeekView]. */
class NoOpScrollListener : WeekView.ScrollListener {
    /**
     * Either day may be null. The call is accepted and ignored.
     */
    override fun onFirstVisibleDayChanged(newFirstVisibleDay: Calendar?, oldFirstVisibleDay: Calendar?) {}
}
