/*
 * Supplies calendar formatting: the text the week grid draws for day names, dates and hour labels,
 * and the day picker layout chosen by task count.
 */
package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.R
import com.meldevia.alldone.ui.calendar.weekView.DateTimeInterpreter
import com.meldevia.alldone.ui.calendar.weekView.WeekView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object CalendarHelper {
    fun setupDateTimeInterpreter(weekView: WeekView, isAmPm: Boolean) {
        val instance = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(if (isAmPm) "hh:mm a" else "HH:mm")
        weekView.setDateTimeInterpreter(object : DateTimeInterpreter {
            override fun interpretday(date: Calendar): String? {
                var format = SimpleDateFormat("EEE", Locale.getDefault()).format(date.time)
                // With seven days visible the name is cut to its first letter, e.g. MON becomes M;
                // otherwise it keeps three letters, uppercased in the default locale.
                if (weekView.numberOfVisibleDays == 7) {
                    format = format[0].toString()
                }
                return format.uppercase(Locale.getDefault())
            }

            override fun interpretDate(date: Calendar): String {
                return "" + date.get(Calendar.DATE)
            }

            override fun interpretTime(hour: Int): String {
                // One Calendar instance is reused for every hour label and only its time fields
                // change; in English, hour 14 gives 02:00 PM in 12-hour mode and 14:00 otherwise.
                instance[Calendar.HOUR_OF_DAY] = hour
                instance[Calendar.MINUTE] = 0
                instance[Calendar.SECOND] = 0
                instance[Calendar.MILLISECOND] = 0
                return simpleDateFormat.format(instance.time)
            }
        })
    }

    /**
     * days is the number of tasks on that day; three or more share the third special layout.
     */
    fun getCalendarLayout(isSelected: Boolean, days: Int): Int {
        if (isSelected) {
            return when (days) {
                0 -> R.layout.selected_calendar_item
                1 -> R.layout.first_special_selected_calendar_item
                2 -> R.layout.second_special_selected_calendar_item
                else -> R.layout.third_special_selected_calendar_item
            }
        } else {
            return when (days) {
                0 -> R.layout.calendar_item
                1 -> R.layout.first_special_calendar_item
                2 -> R.layout.second_special_calendar_item
                else -> R.layout.third_special_calendar_item
            }
        }
    }
}
