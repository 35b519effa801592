/*
 * Converts stored repeat-rule strings to RepeatingConfiguration objects and builds localized
 * display text from them. A stored rule is either a bracketed day list such as "[1,3,5]" or an
 * amount plus unit such as "2day", followed by "!" and an until value: "never", a count ending in
 * "times", or a date. weekToStr builds the bracketed form that repeatingStringToConfig reads back.
 * containsPeriodicTask decides which kind a rule is. Display helpers treat Locale.US specially by
 * adding English plurals and keeping dates as stored.
 */
package com.meldevia.alldone.util

import android.content.Context
import com.meldevia.alldone.R
import com.meldevia.alldone.model.RepeatingConfiguration
import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReminderParser {

    /**
     * Expects a "!"; the text after it becomes the until value. For example, "[1,3,5]!never" gives
     * days [1,3,5], and "2day!3times" gives period "2day" with until "3times". An empty rule part
     * gives null.
     */
    fun repeatingStringToConfig(selectedRepeat: String?): RepeatingConfiguration? {
        if (selectedRepeat == null) {
            return null
        }
        val days = if (selectedRepeat.contains("[")) {
            val daysSubstring = selectedRepeat.substring(selectedRepeat.indexOf("[") + 1)
            daysSubstring.substring(0, daysSubstring.indexOf("]"))
        } else {
            selectedRepeat.substring(0, selectedRepeat.indexOf("!"))
        }
        val untilValueString = selectedRepeat.split("!")[1]

        return if (containsPeriodicTask(days)) {
            RepeatingConfiguration(emptyList(), days, untilValueString)
        } else if (days.isNotEmpty()) {
            RepeatingConfiguration(
                days.split(",").mapNotNull { dayString -> dayString.toIntOrNull() },
                "",
                untilValueString
            )
        } else {
            null
        }
    }

    /**
     * Joins the entries with ", ", so ["Mon","Wed"] becomes "Mon, Wed"; an empty list gives "".
     */
    fun listOfDaysToString(list: List<String>): String {
        var string = ""
        list.forEach {
            string += "$it, "
        }
        if (string.isNotEmpty() && string.endsWith(", ")) {
            string =  string.removeSuffix(", ")
        }
        return string
    }

    /**
     * The cases are tested in order: "never", then "times", then a date.
     */
    fun untilToStr(context: Context, until: String): String {
        return if (until.contains("never")) {
            ""
        } else if (until.contains("times")) {
            val untilAmount = until
                .removeSuffix("times")
                .toIntOrNull()
            if (Locale.getDefault() != Locale.US) "${untilAmount} ${context.getString(R.string.times)}"
            else {
                if (untilAmount == 1) "${untilAmount} time"
                else "${untilAmount} times"
            }
        } else if (Locale.getDefault() != Locale.US) {
            // Dates are parsed with US month names and printed with the default locale's names. If
            // parsing fails, the error is logged and the raw text is shown instead.
            val inputFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
            val outputFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
            var date: Date? = null
            try {
                date = inputFormat.parse(until)
            } catch (e: ParseException) {
                Timber.e("Parse error ${e.message}")
            }
            if (date != null) {
                val formattedDate = outputFormat.format(date)
                "${context.getString(R.string.until)} $formattedDate"
            } else {
                "${context.getString(R.string.until)} ${until}"
            }
        } else {
            "${context.getString(R.string.until)} ${until}"

        }
    }

    /**
     * Returns "" when no unit is present. "day" is tested first.
     */
    fun repeatToStr(context: Context, repeat: String): String {
        return if (repeat.contains("day")) {
            untilRepeatFormat(repeat, "day", context.getString(R.string.day))
        } else if (repeat.contains("month")) {
            untilRepeatFormat(repeat, "month", context.getString(R.string.month))
        } else if (repeat.contains("year")) {
            untilRepeatFormat(repeat, "year", context.getString(R.string.year))
        } else {
            ""
        }
    }

    /**
     * Builds "[1,3,5]" from [1,3,5] by trimming the last comma and closing the bracket. An empty
     * list gives "".
     */
    fun weekToStr(repeat: String, list: List<Int>): String {
        if (list.isEmpty()) {
            return ""
        }
        var days = if (list.isNotEmpty()) {
            var days = "["
            list.forEach {
                days += "$it"
                days += ","
            }
            days
        } else {
            "[$repeat"
        }
        if (days.endsWith(",")) {
            days = days.removeSuffix(",")
        }
        days += "]"
        return days
    }

    /**
     * "3month" is stripped to 3. An amount of 1 shows only the unit; otherwise the amount is
     * prefixed, and US adds "s".
     */
    private fun untilRepeatFormat(repeat: String, period: String, translatedPeriod: String): String {
        return if (repeat.contains(period)) {
            val repeatAmount = repeat
                .removeSuffix(period)
                .trim()
                .toIntOrNull()
            if (repeatAmount == 1) translatedPeriod
            else {
                if (Locale.getDefault() != Locale.US) "$repeatAmount $translatedPeriod"
                else "$repeatAmount $translatedPeriod" + "s"
            }
        } else {
            ""
        }
    }

    fun containsPeriodicTask(selectedRepeat: String?): Boolean {
        return (selectedRepeat?.contains("day") == true)
                || (selectedRepeat?.contains("month") == true)
                || (selectedRepeat?.contains("year") == true)
    }

    /**
     * Leftover seconds are dropped, so 3725 seconds gives 62 minutes, which is 1 hour and 2
     * minutes.
     */
    fun secondsToHHmm(duration: Int): Pair<Int, Int> {
        var minutes: Int = duration / 60
        val hours = minutes / 60
        minutes = minutes.mod(60)

        return Pair(hours, minutes)
    }

}
