// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// a bar chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {

    protected boolean drawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** The bar's rectangle on the view, in pixels; empty without a bar or data. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        if (e == null || getData() == null) {
            outputRect.setEmpty();
            return;
        }
        float half = getData().getBarWidth() / 2f;
        // Always maps with the left axis, where the library uses the axis that the bar's data set
        // depends on.
        float top = pixelY(Math.max(e.getY(), 0f), YAxis.AxisDependency.LEFT);
        float bottom = pixelY(Math.min(e.getY(), 0f), YAxis.AxisDependency.LEFT);
        outputRect.set(pixelX(e.getX() - half), top, pixelX(e.getX() + half), bottom);
    }
}
