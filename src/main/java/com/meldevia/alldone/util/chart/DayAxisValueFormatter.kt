/*
 * Turns chart x positions 0 to 6 into localized weekday names. On every label request, the order
 * is rebuilt from the default Calendar's first day of the week. Monday-first settings put Monday
 * at 0, and any other setting puts Sunday at 0. A value missing from the table prints as the float
 * itself.
 */
package com.meldevia.alldone.util.chart

import android.content.Context
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import com.meldevia.alldone.R
import java.util.Calendar

class DayAxisValueFormatter(val context: Context, private val chart: BarLineChartBase<*>) :
    ValueFormatter() {

    /**
     * Monday-first starting table; the first getAxisLabel call replaces it.
     */
    private var days: Map<Float, String> = mapOf(
        0f to context.getString(R.string.day_mon),
        1f to context.getString(R.string.day_tue),
        2f to context.getString(R.string.day_wed),
        3f to context.getString(R.string.day_thu),
        4f to context.getString(R.string.day_fri),
        5f to context.getString(R.string.day_sat),
        6f to context.getString(R.string.day_sun)
    )

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek
        // Example: with Sunday as the first day, the value 1f maps to the Monday label instead of
        // Tuesday.
        days = if (firstDayOfWeek == Calendar.MONDAY) {
            mapOf(
                0f to context.getString(R.string.day_mon),
                1f to context.getString(R.string.day_tue),
                2f to context.getString(R.string.day_wed),
                3f to context.getString(R.string.day_thu),
                4f to context.getString(R.string.day_fri),
                5f to context.getString(R.string.day_sat),
                6f to context.getString(R.string.day_sun)
            )
        } else {
            mapOf(
                0f to context.getString(R.string.day_sun),
                1f to context.getString(R.string.day_mon),
                2f to context.getString(R.string.day_tue),
                3f to context.getString(R.string.day_wed),
                4f to context.getString(R.string.day_thu),
                5f to context.getString(R.string.day_fri),
                6f to context.getString(R.string.day_sat)
            )
        }
        // Keys match by exact float equality, so 2.5f or 7f fall through and print as "2.5" or
        // "7.0".
        return if (days.containsKey(value)) days[value].toString() else value.toString()
    }
}
