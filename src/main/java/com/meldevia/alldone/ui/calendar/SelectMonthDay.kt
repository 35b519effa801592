package com.meldevia.alldone.ui.calendar

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.meldevia.alldone.ui.calendar.monthView.DayMonthly
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Selects a month day, updates the selected date and hides the month tasks sheet
 * @param day The selected day from calendar
 */
fun selectMonthDay(fragment: CalendarFragment, day: DayMonthly) {
    // A parse failure keeps the previous selected date and label.
    val formatter = SimpleDateFormat("yyyy-MM-dd")
    try {
        val selectedDate = formatter.parse(day.code)
        fragment.dateText.text = DateUtils.getCalendarFormat(selectedDate!!)
        fragment.selectedDate = selectedDate
    } catch (e: ParseException) {
        // Unparseable day codes are ignored
    }

    // This sits outside the try, so the sheet is hidden even when parsing fails.
    fragment.monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
}
