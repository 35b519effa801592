/*
 * Passes the account, calendar ids and date range to the fragment's addTasksFromCalendar, then
 * shows a short toast with the count it returns.
 */
package com.meldevia.alldone.ui.calendar

import android.widget.Toast
import com.meldevia.alldone.R
import java.util.Date

class CalendarImportCallback(private val fragment: CalendarFragment) : (String, List<String>, Date, Date) -> Unit {
    override fun invoke(account: String, calendarIds: List<String>, fromDate: Date, toDate: Date) {
        val count = fragment.addTasksFromCalendar(account, calendarIds, fromDate, toDate)
        // The returned count fills the success string's placeholder.
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.calendar_import_success, count),
            Toast.LENGTH_SHORT
        ).show()
    }
}
