/*
 * Handles a tap on a month-grid day on the main thread: it vibrates, parses the day's yyyy-MM-dd
 * code and shows and stores it as the selected date. It then keeps only the tasks starting that
 * day, passes them to the long-click setup, and half-expands the month tasks sheet when there are
 * any.
 */
package com.meldevia.alldone.ui.calendar

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.calendar.monthView.DayMonthly
import java.text.ParseException
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.launchMonthDaySelection(
    fragment: CalendarFragment,
    day: DayMonthly,
    tasks: List<Task>
) {
    launch(Dispatchers.Main) {
        val activity = fragment.requireActivity()
        activity.vibrate()

        val formatter = SimpleDateFormat("yyyy-MM-dd")
        try {
            // If the code fails to parse, every later step is skipped, so the selection and sheet
            // stay unchanged.
            val selectedDate = formatter.parse(day.code)
            fragment.dateText.text = DateUtils.getCalendarFormat(selectedDate!!)
            fragment.selectedDate = selectedDate

            // Tasks with no start date are dropped, since the let yields null and null == true is
            // false.
            val dayTasks = tasks.filter { task ->
                task.startDate?.let { taskDate ->
                    fragment.isSameDay(taskDate, selectedDate)
                } == true
            }
            fragment.initMonthlyLongClick(dayTasks)

            if (dayTasks.isNotEmpty()) {
                fragment.monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        } catch (e: ParseException) {
            // Unparseable day codes are ignored
        }
    }
}
