package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.ui.calendar.weekView.WeekView
import java.util.Calendar

/** Ignores long presses on empty parts of the [WeekView]. */
class NoOpEmptyViewLongPressListener : WeekView.EmptyViewLongPressListener {
    /**
     * A null time is accepted too. Nothing happens either way.
     */
    override fun onEmptyViewLongPress(time: Calendar?) {}
}
