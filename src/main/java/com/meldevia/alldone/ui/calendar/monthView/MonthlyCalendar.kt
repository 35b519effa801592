/*
 * Receives a computed month's label, days, event flag and target date. The pager adapter forwards
 * the days to MonthViewWrapper.
 */
package com.meldevia.alldone.ui.calendar.monthView

import android.content.Context
import java.util.Date

interface MonthlyCalendar {
    fun updateMonthlyCalendar(
        context: Context, month: String, days: List<DayMonthly>, checkedEvents: Boolean,
        currTargetDate: Date
    )
}
