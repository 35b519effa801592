package com.meldevia.alldone.extensions

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import timber.log.Timber

/**
 * Returns the time in milliseconds of the next specific constant week day (e.g Calendar.MONDAY)
 * calculated from the current date
 *
 * @param hour hour of day, like [Calendar.HOUR_OF_DAY]
 * @param minute minute of day, like [Calendar.MINUTE]
 * @param weekDays constant week day indicators, like [Calendar.MONDAY]
 *
 * */
fun Calendar.getTimeExactForAlarmInMilliseconds(
    hour: Int,
    minute: Int,
    weekDays: List<Int>,
    selectedDate: Date? = null
): Long {
    return getTimeExactForAlarm(hour, minute, weekDays, selectedDate).timeInMillis
}

/**
 * Returns [Calendar] of the next specific constant week day (e.g Calendar.MONDAY)
 * calculated from the current date
 *
 * @param hour hour of day, like [Calendar.HOUR_OF_DAY]
 * @param minute minute of day, like [Calendar.MINUTE]
 * @param weekDays constant week day indicators, like [Calendar.MONDAY]
 *
 * */
private fun Calendar.getTimeExactForAlarm(
    hour: Int,
    minute: Int,
    weekDays: List<Int>,
    selectedDate: Date? = null
): Calendar {
    // The receiver is reset to now first, so any earlier value it held is discarded. Seconds and
    // milliseconds are zeroed so the alarm lands on the exact minute.
    timeInMillis = System.currentTimeMillis()
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    // Sorting makes getClosestDay's first match the nearest later day, and its fallback the
    // earliest day of the week.
    val sortedDays = weekDays.sorted()
    if (sortedDays.isNotEmpty() && !isAlarmForToday(sortedDays, hour, minute, selectedDate)) {
        if (selectedDate != null) {
            val now = Calendar.getInstance()
            val selectedCalendar = Calendar.getInstance()
            selectedCalendar.time = selectedDate
            selectedCalendar.set(Calendar.HOUR_OF_DAY, hour)
            selectedCalendar.set(Calendar.MINUTE, minute)
            selectedCalendar.set(Calendar.SECOND, 0)
            selectedCalendar.set(Calendar.MILLISECOND, 0)

            // The selected date wins only while it is still in the future and falls before the
            // nearest matching weekday.
            if (selectedCalendar.time.before(
                    getClosestDate(
                        getClosestDay(sortedDays),
                        selectedDate
                    )
                ) && selectedCalendar.time.after(now.time)
            ) {
                setTheDay(selectedDate) // Selected date is before closest relevant day, so lets ring on the selected date.
            } else {
                setTheDay(getClosestDay(sortedDays)) // Selected date is after closest relevant day, so match with closest relevant day.
            }
        } else {
            setTheDay(getClosestDay(sortedDays))
        }
    }
    // No week days and the time has already passed today
    else if (weekDays.isEmpty() && !isTimeNotPassed(hour, minute)
    ) {
        Timber.e("ALARM Receiver MF ADDS 1")
        if (selectedDate != null) {
            setTheDay(selectedDate)
        } else {
            add(Calendar.DAY_OF_YEAR, 1)
        }
    } else { // Set selected date.
        if (selectedDate != null) {
            setTheDay(selectedDate)
        }
    }

    Timber.e("ALARM Receiver FINISH  ${selectedDate?.print()} | ${get(Calendar.DAY_OF_YEAR)}")
    return this
}

private fun Calendar.setTheDay(nextWeekDay: Int) {
    when {
        get(Calendar.DAY_OF_WEEK) < nextWeekDay -> {
            set(Calendar.DAY_OF_WEEK, nextWeekDay)
        }

        else -> {
            val daysInWeek = 7
            // Days to move forward, wrapping into next week. For example, from Friday (6) to
            // Tuesday (3) gives 3 + 7 - 6 = 4. The same day gives 7, so today is never chosen
            // again.
            val daysForwards = when (val diff =
                (nextWeekDay + daysInWeek - get(Calendar.DAY_OF_WEEK))) {
                0 -> daysInWeek
                else -> diff
            }
            add(
                Calendar.DAY_OF_YEAR,
                daysForwards
            )
        }
    }
}

private fun getClosestDate(dayOfWeek: Int, date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    // Moves the date to that weekday within its own week. If that lands in the past, it is pushed
    // one week later.
    cal.set(Calendar.DAY_OF_WEEK, dayOfWeek)
    if (cal.time.before(Calendar.getInstance().time)) {
        cal.add(Calendar.DAY_OF_YEAR, 7)
    }
    return cal.time
}

/**
 * Only the date is copied; the hour and minute already set on this calendar are kept.
 */
private fun Calendar.setTheDay(date: Date) {
    val targetCalendar = Calendar.getInstance()
    targetCalendar.time = date
    set(
        Calendar.DAY_OF_YEAR,
        targetCalendar.get(Calendar.DAY_OF_YEAR)
    )
    set(Calendar.YEAR, targetCalendar.get(Calendar.YEAR))
}

/**
 * Returns is time not passed
 *
 * @param hour hour of day, like [Calendar.HOUR_OF_DAY]
 * @param minute minute of day, like [Calendar.MINUTE]
 *
 */
fun isTimeNotPassed(hour: Int, minute: Int): Boolean {
    val now = Calendar.getInstance()
    // The check is strictly later, so at exactly hour:minute the time counts as passed.
    return now.get(Calendar.HOUR_OF_DAY) < hour ||
            (now.get(Calendar.HOUR_OF_DAY) == hour && now.get(Calendar.MINUTE) < minute)
}

/**
 * Sets the day a date picker's selection names. The picker gives that day's midnight in UTC, which
 * falls on the day before in a zone west of UTC.
 */
fun Calendar.setDayOfPickerSelection(selection: Date) {
    val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utcCalendar.time = selection
    set(utcCalendar[Calendar.YEAR], utcCalendar[Calendar.MONTH], utcCalendar[Calendar.DAY_OF_MONTH])
}

/**
 * Returns the first week day after today, or the first week day of the list if there is none
 *
 * @param weekDays constant week day indicators, like [Calendar.MONDAY]
 *
 * */
private fun getClosestDay(weekDays: List<Int>): Int {
    // Find next day (e.g today is monday, weekdays is Tuesday and Sunday return tuesday)
    val closest =
        weekDays.firstOrNull { it > Calendar.getInstance().get(Calendar.DAY_OF_WEEK) }
            ?: weekDays.first()
    return closest
}

private fun isAlarmForToday(weekDays: List<Int>, hour: Int, minute: Int, selectedDate: Date?): Boolean {
    val now = Calendar.getInstance()
    if (selectedDate == null) {
        // Check if is weekDays contains today
        if (weekDays.contains(now.get(Calendar.DAY_OF_WEEK)) && isTimeNotPassed(hour, minute)) {
            return true
        }
    } else {
        val selected = Calendar.getInstance()
        selected.time = selectedDate
        // Only the day of year is compared, so a later-year date with a smaller day number counts
        // as already past.
        if (selected.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
            return false
        } else {
            // The time is checked against the current clock, not against the selected date.
            if (weekDays.contains(selected.get(Calendar.DAY_OF_WEEK)) && isTimeNotPassed(hour, minute)) {
                return true
            }
        }
    }
    return false
}

private fun isAlarmForToday(date: Date): Boolean {
    val now = Calendar.getInstance()
    val targetCalendar = Calendar.getInstance()
    targetCalendar.time = date
    return now.get(Calendar.DAY_OF_YEAR) < targetCalendar.get(Calendar.DAY_OF_YEAR)
}

fun Date.print(): String {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return "DAY: ${calendar.get(Calendar.DAY_OF_YEAR)} - ${calendar.get(Calendar.HOUR_OF_DAY)} : ${calendar.get(Calendar.MINUTE)}"
}
