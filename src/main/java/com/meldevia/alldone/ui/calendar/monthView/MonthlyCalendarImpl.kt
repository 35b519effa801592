package com.meldevia.alldone.ui.calendar.monthView

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Six rows of seven days, enough for any month's grid.
 */
const val DAYCODE_PATTERN = "yyyy-MM-dd"
const val YEAR_PATTERN = "yyyy"
const val DAYS_CNT = 42

/**
 * Builds the [DAYS_CNT] cells of the month holding [mTargetDate] (the grid starts on the locale's
 * first day of week, so it begins with the end of the previous month) and hands them to [callback].
 */
class MonthlyCalendarImpl(private val callback: MonthlyCalendar, private val context: Context) {
    var mTargetDate: Date? = null
    private var mEvents: List<Event> = emptyList()

    /** Computes the days of the target month; with [markDaysWithEvents] each day carries its events. */
    fun getDays(markDaysWithEvents: Boolean) {
        val target = mTargetDate ?: Date()
        val cal = Calendar.getInstance().apply {
            time = target
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val month = cal.get(Calendar.MONTH)
        val monthName = SimpleDateFormat("MMMM $YEAR_PATTERN", Locale.getDefault()).format(cal.time)
        val offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
        cal.add(Calendar.DAY_OF_MONTH, -offset)

        val formatter = SimpleDateFormat(DAYCODE_PATTERN, Locale.US)
        val today = formatter.format(Date())
        val eventCal = Calendar.getInstance()
        val days = ArrayList<DayMonthly>(DAYS_CNT)
        for (i in 0 until DAYS_CNT) {
            val code = formatter.format(cal.time)
            val dayEvents = if (markDaysWithEvents) {
                mEvents.filter { event ->
                    event.startTS?.let { eventCal.time = it; formatter.format(eventCal.time) == code } ?: false
                }
            } else emptyList()
            days.add(DayMonthly(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) == month, code == today, code, cal.time, dayEvents))
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        callback.updateMonthlyCalendar(context, monthName, days, markDaysWithEvents, target)
    }

    /** Moves to the month of [targetDate] and shows it with [events]. */
    fun updateMonthlyCalendar(events: List<Event>, targetDate: Date) {
        mTargetDate = targetDate
        gotEvents(events)
    }

    fun gotEvents(events: List<Event>) {
        mEvents = events
        getDays(true)
    }
}
