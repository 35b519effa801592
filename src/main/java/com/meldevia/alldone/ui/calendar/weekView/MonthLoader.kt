package com.meldevia.alldone.ui.calendar.weekView

import java.util.Calendar

/**
 * Implements [WeekViewLoader] with one period per month, passing the year and month of each
 * period to the [MonthChangeListener].
 */
class MonthLoader(var onMonthChangeListener: MonthChangeListener) : WeekViewLoader {
    /**
     * Integer part is year * 12 + zero-based month; (day - 1) / day stays below 1, e.g. day 15
     * adds 14/15.
     */
    override fun toWeekViewPeriodIndex(instance: Calendar): Double {
        return instance.get(Calendar.YEAR) * 12.0 + instance.get(Calendar.MONTH) + (instance.get(Calendar.DAY_OF_MONTH) - 1.0) / instance.get(
            Calendar.DAY_OF_MONTH
        )
    }

    override fun onLoad(periodIndex: Int): List<WeekViewEvent> {
        // Inverse of the integer part; +1 turns zero-based Calendar.MONTH into 1..12.
        return onMonthChangeListener.onMonthChange(periodIndex / 12, periodIndex % 12 + 1)
    }

    interface MonthChangeListener {
        fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent>
    }
}
