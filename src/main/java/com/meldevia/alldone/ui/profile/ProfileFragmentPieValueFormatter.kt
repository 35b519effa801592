/*
 * Formats pie chart values with the given DecimalFormat, then appends a percent sign.
 */
package com.meldevia.alldone.ui.profile

import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class ProfileFragmentPieValueFormatter(private val df: DecimalFormat) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = df.format(value.toDouble()) + "%"
}
