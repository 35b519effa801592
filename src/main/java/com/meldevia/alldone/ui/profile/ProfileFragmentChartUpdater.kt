/*
 * Reveals the chart date label, fills it from the left and right calendars, then loads this week's
 * bars.
 */
package com.meldevia.alldone.ui.profile

import android.view.View

import com.meldevia.alldone.model.TaskChart

fun updateChart(fragment: ProfileFragment, thisWeek: List<TaskChart>) {
    fragment.chartDateLeft.visibility = View.VISIBLE
    fragment.chartDateText.text = fragment.getDateText(fragment.calendarLeft.time, fragment.calendarRight.time)
    fragment.setBarChartData(thisWeek)
}
