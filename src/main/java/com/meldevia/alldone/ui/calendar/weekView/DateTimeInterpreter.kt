package com.meldevia.alldone.ui.calendar.weekView

import java.util.Calendar

/**
 * Formats the day, date and time labels of the week view.
 */
interface DateTimeInterpreter {
    /**
     * Returns day of the week.
     * The value can be "SUN, MON, TUE, WED, THU, FRI, SAT" or "1, 2, 3, 4, 5, 6, 7" etc.
     *
     * @param date Date of the date.
     * @return Day of the week
     */
    fun interpretday(date: Calendar): String?

    /**
     * Returns date of the month.
     * The value can be "2/3" etc.
     *
     * @param date Date of the date.
     * @return Day of the month
     */
    fun interpretDate(date: Calendar): String?

    /**
     * Returns time of the first column.
     * @param hour Hour of the day (0-23).
     * @return The interpreted time.
     */
    fun interpretTime(hour: Int): String?
}
