/*
 * Builds the sync dialog from CalAccount rows. The spinner lists each distinct account name once,
 * and the checkbox list is rebuilt for whichever name is selected. Each checkbox keeps its row's
 * id as a String tag. from and to are fields shared by the date buttons and the import click, so a
 * picked date changes the values passed to onImport.
 */
package com.meldevia.alldone.ui.calendar

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meldevia.alldone.R
import java.util.Calendar
import java.util.Date

/**
 * Asks which device calendars to import and for which dates: an account, its calendars (all
 * ticked at first) and a date range, from the start of today to the same day next month unless
 * changed. The import button hands the account, the ticked calendar ids and the range to [onImport].
 */
class SyncCalendarAccountDialog(
    private val context: Context,
    private val onImport: (account: String, calendarIds: List<String>, from: Date, to: Date) -> Unit
) {
    private val from = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    /**
     * Example: from 10 March 00:00 becomes 10 April 00:00 after adding a month, then 9 April
     * 23:59:59.999 after subtracting 1 ms. Calendar clamps the month, so from 31 January gives 27
     * February 23:59:59.999 in a non-leap year.
     */
    private val to = (from.clone() as Calendar).apply {
        add(Calendar.MONTH, 1)
        add(Calendar.MILLISECOND, -1)
    }

    fun showAlertDialog(accounts: List<CalAccount>): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sync_calendar, null)
        val accountSpinner = view.findViewById<Spinner>(R.id.sync_account)
        val calendarsLayout = view.findViewById<LinearLayout>(R.id.sync_calendars)
        val fromButton = view.findViewById<Button>(R.id.sync_from)
        val toButton = view.findViewById<Button>(R.id.sync_to)

        // A null name becomes an empty string. distinct keeps one entry per name, even for an
        // account with several calendars.
        val accountNames = accounts.map { it.accountName.orEmpty() }.distinct()
        accountSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, accountNames)
        fun showCalendarsOf(position: Int) {
            calendarsLayout.removeAllViews()
            // getOrNull means an empty account list leaves no checkboxes.
            accounts.filter { it.accountName.orEmpty() == accountNames.getOrNull(position) }.forEach { account ->
                calendarsLayout.addView(CheckBox(context).apply {
                    text = account.displayName
                    tag = account.id.toString()
                    isChecked = true
                })
            }
        }
        // The list is filled before the listener is set. If the spinner later reports its initial
        // selection, the list is simply rebuilt with every box ticked.
        showCalendarsOf(0)
        accountSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                showCalendarsOf(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        fun showDate(button: Button, cal: Calendar) {
            button.text = DateUtils.getCalendarFormat(cal.time)
            button.setOnClickListener {
                DatePickerDialog(context, { _, year, month, day ->
                    cal.set(year, month, day)
                    button.text = DateUtils.getCalendarFormat(cal.time)
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }
        }
        showDate(fromButton, from)
        showDate(toButton, to)

        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.calendar_sync_title)
            .setView(view)
            .setPositiveButton(R.string.calendar_sync_import) { _, _ ->
                val account = accountSpinner.selectedItem as? String ?: return@setPositiveButton
                // Every child is a CheckBox with a String tag, because only showCalendarsOf adds
                // children.
                val calendarIds = (0 until calendarsLayout.childCount)
                    .map { calendarsLayout.getChildAt(it) as CheckBox }
                    .filter { it.isChecked }
                    .map { it.tag as String }
                // Each call to time returns a new Date, so later edits to the fields do not change
                // the values already passed.
                onImport(account, calendarIds, from.time, to.time)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
