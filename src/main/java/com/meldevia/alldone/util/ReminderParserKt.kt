/*
 * Maps a configuration's selected day numbers to localized weekday strings, and exposes the
 * function to Java as ReminderParserKt.
 */
@file:JvmName("ReminderParserKt")

package com.meldevia.alldone.util

import android.content.Context
import com.meldevia.alldone.R
import com.meldevia.alldone.model.RepeatingConfiguration

fun RepeatingConfiguration.selectedWeeklyDaysToString(context: Context): List<String> {
    val weekdayNames = arrayOf<String>(context.getString(R.string.day_sun), context.getString(R.string.day_mon), context.getString(R.string.day_tue),
        context.getString(R.string.day_wed), context.getString(R.string.day_thu), context.getString(R.string.day_fri), context.getString(R.string.day_sat))

    // 1 maps to Sunday through 7 to Saturday, so [2,4] gives the Monday and Wednesday strings. Any
    // other number becomes "" instead of being dropped, which keeps one entry per day.
    return this.listOfSelectedDays.map { dayIndex ->
        when(dayIndex) {
            1 -> weekdayNames[0]
            2 -> weekdayNames[1]
            3 -> weekdayNames[2]
            4 -> weekdayNames[3]
            5 -> weekdayNames[4]
            6 -> weekdayNames[5]
            7 -> weekdayNames[6]
            else -> ""
        }
    }
}
