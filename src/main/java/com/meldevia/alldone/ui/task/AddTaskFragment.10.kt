package com.meldevia.alldone.ui.task

import android.text.SpannableString
import android.view.View
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getTimeExactForAlarmInMilliseconds
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.model.RepeatingConfiguration
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.util.ReminderParser
import com.meldevia.alldone.util.selectedWeeklyDaysToString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class AddTaskFragment : BottomSheetDialogFragment() {
    private lateinit var remindersAdapter: SimpleOptionsAdapter
    /**
     * Rows keyed by position: 0 is the reminder time, 1 the repeat rule, 2 the duration. Each
     * update resubmits every value in this map.
     */
    private var remindersAdapterMap = HashMap<Int, ReminderOptionItem>()
    private lateinit var timePassedCard: CardView

    internal var selectedRepeat: String? = null
    internal var selectedStartDate: Date? = null

    internal var selectedDuration: Pair<Int, Int>? = null
    private var selectedDaysWeek: List<Int>? = null
    private var isAmPm: Boolean = false

    private fun updateSelectedRepeat(resultRepeat: RepeatingConfiguration) {
        val dateSelected = resultRepeat.untilPeriod
        val daysSelected = selectedWeeklyDaysToString(resultRepeat, requireActivity())

        selectedDaysWeek = resultRepeat.listOfSelectedDays
        val days = ReminderParser.listOfDaysToString(daysSelected)
        val repeatTaskForAdapter = ReminderParser.untilToStr(requireContext(), dateSelected)

        val repeatPeriod = resultRepeat.repeatPeriod
        val repeatString = ReminderParser.repeatToStr(requireContext(), repeatPeriod)

        // Weekly selection takes precedence. Only when weekToStr yields an empty string is the raw
        // repeat period stored before the "!".
        val weekRepeat = ReminderParser.weekToStr(repeatPeriod, selectedDaysWeek ?: listOf())
        // Stored as "<period>!<until>"
        selectedRepeat = "${
            weekRepeat.ifEmpty {
                repeatPeriod
            }
        }!$dateSelected"

        // With no start time picked yet, row 0 shows the current time, so a repeat rule never
        // appears without a time row.
        if (selectedStartDate == null) {
            val time = Calendar.getInstance()
            time.time = Date()
            val dateFormat = SimpleDateFormat(
                if (isAmPm)
                    "MMM dd, hh:mm a"
                else
                    "MMM dd, HH:mm",
                Locale.getDefault()
            )
            val selectedTimeStr = dateFormat.format(Date())
            val subText = "${getString(R.string.reminder_time)} $selectedTimeStr"
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                SpannableString(subText).setStyleBold(
                    0,
                    getString(R.string.reminder_time).length
                ),
                R.drawable.ic_alarm_black,
                enable = true
            )
        }

        val subText = "${getString(R.string.reminder_repeat)} ${
            getString(
                R.string.every
            )
        } ${
            repeatString.ifEmpty {
                days
            }
        }; $repeatTaskForAdapter"
        // The bold span must cover exactly the "<repeat> <every>" prefix built into subText above.
        // If either string changes in one place only, the span boundary drifts.
        val repeatText = SpannableString(subText).setStyleBold(
            0,
            "${getString(R.string.reminder_repeat)} ${
                getString(
                    R.string.every
                )
            }".length
        )
        remindersAdapterMap[1] = ReminderOptionItem(
            1,
            repeatText,
            R.drawable.ic_repeat_black,
            enable = true
        )

        val adapterList = remindersAdapterMap.map { it.toPair().second }
        remindersAdapter.submitList(adapterList)
    }

    internal fun updateSelectedDuration(hour: Int, minute: Int) {
        selectedDuration = Pair(hour, minute)
        // For example, hour=0, minute=45 gives "45" plus the m string; hour=1, minute=30 gives "1"
        // plus the h string, then " 30" plus the m string.
        val durationText = when {
            hour == 0 -> String.format("%d" + getString(R.string.m), minute)
            minute == 0 -> String.format("%d" + getString(R.string.h), hour)
            else -> String.format(
                "%d" + getString(R.string.h) + " %d" + getString(
                    R.string.m
                ),
                hour,
                minute
            )
        }
        val durationString =
            SpannableString("${getString(R.string.duration_dots)} $durationText").setStyleBold(
                0,
                getString(R.string.duration_dots).length
            )
        remindersAdapterMap[2] = ReminderOptionItem(
            2,
            durationString,
            R.drawable.ic_duration_black,
            enable = true
        )

        val adapterList = remindersAdapterMap.map { it.toPair().second }
        remindersAdapter.submitList(adapterList)
    }

    private fun addPeriodToCalendar(
        period: String,
        calendar: Calendar
    ) {
        // Reads the count before any "!" and the unit from its suffix. "2day!x" adds 2 days, and
        // "day!x" falls back to 1. A period naming none of the three units leaves the calendar
        // unchanged. "day" is tested before "month" and "year".
        when {
            period.contains("day") -> {
                val add = period.split("!")[0].removeSuffix("day").toIntOrNull() ?: 1
                calendar.add(Calendar.DATE, add)
            }
            period.contains("month") -> {
                val add = period.split("!")[0].removeSuffix("month").toIntOrNull() ?: 1
                calendar.add(Calendar.MONTH, add)
            }
            period.contains("year") -> {
                val add = period.split("!")[0].removeSuffix("year").toIntOrNull() ?: 1
                calendar.add(Calendar.YEAR, add)
            }
        }
    }

    private fun checkIfTimePassedForUI(date: Date): Boolean {
        val selectedCalendar = Calendar.getInstance()
        selectedCalendar.time = Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // True only when date is strictly earlier than now.
        return selectedCalendar.after(calendar)
    }

    /**
     * The time counts as passed only when a start date is set, that date is in the past, and the
     * repeat rule yields no later occurrence.
     */
    private fun checkIfTimePassed(): Boolean {
        val selectedCalendar = Calendar.getInstance()
        selectedCalendar.time = Date()
        val selectedCalendar1 = Calendar.getInstance()
        selectedCalendar1.time = selectedStartDate ?: Date()
        val hasRepeatNext = getIfHasRepeatNext(selectedCalendar1.time)
        return selectedStartDate != null && selectedCalendar.after(selectedCalendar1) && !hasRepeatNext
    }

    /**
     * Tells whether the rule allows another occurrence after date. "never" always does. A "times"
     * count that is missing, unparsable (-1) or 1 leaves none. Otherwise the until part after "!"
     * is parsed as "MMM dd, yyyy".
     */
    private fun getIfHasRepeatNext(date: Date): Boolean {
        return if (selectedRepeat == null || selectedStartDate == null) {
            false
        } else {
            when {
                selectedRepeat!!.contains("never") -> {
                    true
                }
                selectedRepeat!!.isEmpty() ||
                        (selectedRepeat!!.contains("times")
                                && (selectedRepeat!!.split("!")[1].removeSuffix("times")
                            .toIntOrNull()
                            ?: -1) - 1 <= 0)
                -> {
                    false
                }
                selectedRepeat!!.isNotEmpty() && !selectedRepeat!!.contains("times") -> {
                    val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
                    val selectedEndDate =
                        (dateFormat.parse(selectedRepeat?.split("!")?.get(1) ?: "") ?: Date()).time
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // Any selected weekday counts as a next occurrence, without checking it
                    // against the end date.
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        true
                    } else {
                        if (ReminderParser.containsPeriodicTask(selectedRepeat)) {
                            val hour = calendar.get(Calendar.HOUR_OF_DAY)
                            val minute = calendar.get(Calendar.MINUTE)
                            val time = calendar.getTimeExactForAlarmInMilliseconds(
                                hour,
                                minute,
                                selectedDaysWeek ?: listOf()
                            )
                            time < selectedEndDate
                        } else {
                            // Moves one period past date and checks that the result is still
                            // before the end date.
                            addPeriodToCalendar(selectedRepeat ?: "", calendar)
                            calendar.timeInMillis < selectedEndDate
                        }
                    }
                }
                else -> {
                    true
                }
            }
        }
    }

    /**
     * Runs once the passed-time warning is acknowledged. It moves the start to the next valid
     * occurrence or clears the reminder. Without a repeat rule, only the time row is dropped.
     */
    private fun timePassedApproved() {
        timePassedCard.visibility = View.GONE

        val selectedRepeat = selectedRepeat
        if (selectedRepeat == null) {
            clearAllReminder(false)
            return
        }
        val calendar = Calendar.getInstance()
        // The calendar starts at the chosen start time, so later steps keep its hour and minute.
        calendar.time = selectedStartDate ?: Date()
        if (selectedStartDate != null) {
            when {
                selectedRepeat.contains("never") -> {
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        // Passing selectedStartDate makes the next weekday occurrence count from
                        // the old start rather than from now.
                        calendar.timeInMillis = calendar.getTimeExactForAlarmInMilliseconds(
                            hour,
                            minute,
                            selectedDaysWeek!!,
                            selectedStartDate
                        )
                        selectedStartDate = calendar.time
                        updateSelectedDate(selectedStartDate!!)
                    } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                        // Steps one period at a time until the occurrence is now or later. A start
                        // several periods old therefore skips every missed occurrence.
                        while (checkIfTimePassedForUI(calendar.time)) {
                            addPeriodToCalendar(selectedRepeat, calendar)
                        }
                        calendar.timeInMillis = calendar.timeInMillis
                        selectedStartDate = calendar.time
                        updateSelectedDate(selectedStartDate!!)
                    }
                }
                (selectedRepeat.isNotEmpty() && !selectedRepeat.contains("times")) -> {
                    val dateFormat =
                        SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                    val selectedEndDate =
                        dateFormat.parse(this.selectedRepeat?.split("!")?.get(1) ?: "")
                    val calendarEndDate = Calendar.getInstance()
                    calendarEndDate.time = selectedEndDate ?: Date()
                    val selectedEndDateTime = calendarEndDate.timeInMillis

                    // If the next occurrence falls on or after the until date, nothing remains and
                    // both time and repeat rows are cleared.
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val time = calendar.getTimeExactForAlarmInMilliseconds(
                            hour,
                            minute,
                            selectedDaysWeek!!
                        )
                        if (time < selectedEndDateTime) {
                            calendar.timeInMillis = time
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                        } else {
                            clearAllReminder(true)
                        }
                    } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                        while (checkIfTimePassedForUI(calendar.time)) {
                            addPeriodToCalendar(selectedRepeat, calendar)
                        }
                        if (calendar.timeInMillis < selectedEndDateTime) {
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                        } else {
                            clearAllReminder(true)
                        }
                    }
                }
                (selectedRepeat.isNotEmpty() && selectedRepeat.contains("times")) -> {
                    // The count after "!" is the number of occurrences left, including the one
                    // that just passed. With "3times" it becomes "2times". A count of 1, or an
                    // unparsable one read as -1, drops to 0 or below and clears everything.
                    val repetitionsLeft =
                        selectedRepeat.split("!")[1].removeSuffix("times").toIntOrNull() ?: -1
                    val repetitionsLeftUpdate = repetitionsLeft - 1
                    if (repetitionsLeftUpdate > 0) {
                        if (!selectedDaysWeek.isNullOrEmpty()) {
                            val hour = calendar.get(Calendar.HOUR_OF_DAY)
                            val minute = calendar.get(Calendar.MINUTE)
                            calendar.timeInMillis = calendar.getTimeExactForAlarmInMilliseconds(
                                hour,
                                minute,
                                selectedDaysWeek!!
                            )
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                            // Writes the decremented count back into the stored string, then
                            // rebuilds the repeat row from it so the shown count matches.
                            this.selectedRepeat =
                                this.selectedRepeat?.replace(
                                    "${repetitionsLeft}times",
                                    "${repetitionsLeftUpdate}times"
                                )
                            val updatedRepeat = ReminderParser.repeatingStringToConfig(this.selectedRepeat)
                            if (updatedRepeat != null) {
                                updateSelectedRepeat(updatedRepeat)
                            }
                        } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                            while (checkIfTimePassedForUI(calendar.time)) {
                                addPeriodToCalendar(selectedRepeat, calendar)
                            }
                            calendar.timeInMillis = calendar.timeInMillis
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                            this.selectedRepeat =
                                this.selectedRepeat?.replace(
                                    "${repetitionsLeft}times",
                                    "${repetitionsLeftUpdate}times"
                                )
                            val updatedRepeat = ReminderParser.repeatingStringToConfig(this.selectedRepeat)
                            if (updatedRepeat != null) {
                                updateSelectedRepeat(updatedRepeat)
                            }
                        }
                    } else {
                        clearAllReminder(true)
                    }
                }
            }
        }
    }

    /**
     * all=false keeps the repeat row (key 1) and removes only the time row. all=true removes both
     * rows. Start date and repeat string are reset in both cases.
     */
    private fun clearAllReminder(all: Boolean) {
        selectedStartDate = null
        selectedRepeat = null
        remindersAdapterMap.remove(0)
        if (all) {
            remindersAdapterMap.remove(1)
            remindersAdapter.notifyItemRangeRemoved(0, 1)
        } else {
            remindersAdapter.notifyItemRangeRemoved(0, 0)
        }
        updateTaskLocally()
    }
}
