/*
 * Chart marker that shows the highlighted entry's y value as a whole number, placed centred above
 * the touched point.
 */
package com.meldevia.alldone.util.chart

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.meldevia.alldone.R
import java.text.DecimalFormat

class XYMarkerView(
    context: Context?,
    private val xAxisValueFormatter: ValueFormatter
) : MarkerView(context, R.layout.view_chart_custom_marker) {

    private val tvContent: TextView = findViewById(R.id.tvContent)
    /**
     * The "###" pattern drops the fraction with half-even rounding, so 12.5 shows as 12 and 13.5
     * as 14.
     */
    private val format = DecimalFormat("###")

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        tvContent.text = String.format("%s", format.format(e.y))
        // Called after setting the text, so the base marker measures and lays out the view with
        // the new content.
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Shifting by half the width and the full height puts the marker's bottom centre on the
        // point; an 80x40 view gives (-40, -40).
        return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
    }
}
