/*
 * Prints axis values as whole numbers with grouping, so 1234567.4 shows as 1,234,567 under an
 * English locale.
 */
package com.meldevia.alldone.util.chart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class MyAxisValueFormatter : ValueFormatter() {

    private val mFormat = DecimalFormat("###,###,###,##0")

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        return mFormat.format(value)
    }
}
