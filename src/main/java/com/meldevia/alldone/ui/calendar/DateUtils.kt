/*
 * Formats Dates into display strings using patterns in the device's default locale, and builds
 * lists of Dates spaced one day apart around the current moment. A new SimpleDateFormat is created
 * on every call, so no formatter is shared between callers. getDates joins getPastDates and
 * getFutureDates into one ascending list, and getTaskDate chooses its pattern by how far ahead the
 * date lies.
 */
package com.meldevia.alldone.ui.calendar

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    fun getCalendarFormat(date: Date): String =
            SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(date)

    fun getDayName(date: Date): String =
            SimpleDateFormat("EEEE", Locale.getDefault()).format(date)

    // return Wed
    fun getDay3LettersName(date: Date): String =
            SimpleDateFormat("EE", Locale.getDefault()).format(date)

    // return W
    fun getDay1LetterName(date: Date): String {
        return SimpleDateFormat("EEEEE", Locale.getDefault()).format(date)
    }

    // return 01 for January
    fun getMonthNumber(date: Date): String =
            SimpleDateFormat("MM", Locale.getDefault()).format(date)

    // return January
    fun getMonthName(date: Date): String =
            SimpleDateFormat("MMMM", Locale.getDefault()).format(date)

    // return Jan
    fun getMonth3LettersName(date: Date): String {

        return SimpleDateFormat("MMM", Locale.getDefault()).format(date)

    }

    // return yyyy
    fun getYear(date: Date): String =
            SimpleDateFormat("yyyy", Locale.getDefault()).format(date)

    // get the number day of the month
    fun getDayNumber(date: Date): String =
            SimpleDateFormat("dd", Locale.getDefault()).format(date)

    /**
     * Uses the default Calendar, whose first day of the week and week-one rules follow the default
     * locale, so the same date can get different numbers on different devices. The result has no
     * leading zero.
     */
    fun getNumberOfWeek(date: Date): String {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal.get(Calendar.WEEK_OF_YEAR).toString()
    }

    /**
     * Starts from the current instant and adds a day before each read, so today is never included.
     * Count 3 yields now plus 1, 2 and 3 days, each keeping the current time of day. A count of 0
     * or less gives an empty list.
     */
    fun getFutureDates(count: Int): List<Date> {
        val dates = ArrayList<Date>()
        val calendar = Calendar.getInstance(Locale.getDefault())

        for (x in 0 until count) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val newDate = calendar.time
            dates.add(newDate)
        }

        return dates
    }

    /**
     * Mirrors getFutureDates going backwards, nearest first: count 2 yields yesterday, then the
     * day before.
     */
    fun getPastDates(count: Int): List<Date> {
        val dates = ArrayList<Date>()
        val calendar = Calendar.getInstance(Locale.getDefault())

        for (x in 0 until count) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
            val newDate = calendar.time
            dates.add(newDate)
        }

        return dates
    }

    /**
     * The past dates are reversed to run oldest first, so the whole list ascends. For example,
     * pastDays 2, futureDays 1 and includeCurrentDate true give [now-2d, now-1d, now, now+1d].
     * Each part reads the clock on its own, so the times of day can differ by a few milliseconds.
     */
    fun getDates(pastDays: Int, futureDays: Int, includeCurrentDate: Boolean) : List<Date>{
        val futureDates = getFutureDates(futureDays)
        val calendar = Calendar.getInstance(Locale.getDefault())
        val pastDates = getPastDates(pastDays).reversed()

        return if(includeCurrentDate)
                pastDates + calendar.time + futureDates
            else
                    pastDates + futureDates
    }

    /**
     * Dates later than exactly one week from now print with day and month, such as "3 Mar, 14:05".
     * Dates up to a week ahead, and all past dates, print only the weekday, such as "Tue, 02:05
     * PM" when isAmPm is true.
     */
    fun getTaskDate(date: Date, isAmPm: Boolean) : String{
        val inputCal = Calendar.getInstance()

        val futureCal = Calendar.getInstance()
        futureCal.add(Calendar.WEEK_OF_YEAR, 1)

        inputCal.time = date

        return if(inputCal.after(futureCal)){
            val formatter  = SimpleDateFormat(if(isAmPm) "d MMM, hh:mm a" else "d MMM, HH:mm", Locale.getDefault())
            formatter.format(date)
        }else{
            val formatter  = SimpleDateFormat(if(isAmPm) "E, hh:mm a" else "E, HH:mm", Locale.getDefault())
            formatter.format(date)
        }
    }
}
