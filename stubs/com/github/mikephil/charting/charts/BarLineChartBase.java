// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// a chart with x and y axes. Positions of values are a plain linear mapping of the value range onto the view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MPPointF;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected int maxVisibleValueCount = 100;
    protected boolean pinchZoom;
    protected boolean drawGridBackground;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Where the value lies on the view, in pixels. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        return e == null ? null : MPPointF.getInstance(pixelX(e.getX()), pixelY(e.getY(), axis));
    }

    /** The x range runs half a step past the first and last value, so each value has room around it. */
    protected float pixelX(float x) {
        T data = getData();
        if (data == null || data.getXMax() < data.getXMin()) return 0f;
        return (x - data.getXMin() + 0.5f) / (data.getXMax() - data.getXMin() + 1f) * getWidth();
    }

    /** The y range runs from the axis minimum to the largest value plus the axis' space on top. */
    protected float pixelY(float y, YAxis.AxisDependency side) {
        T data = getData();
        if (data == null || data.getYMax() < data.getYMin()) return getHeight();
        YAxis axis = side == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        float min = Float.isNaN(axis.getAxisMinimum()) ? Math.min(0f, data.getYMin()) : axis.getAxisMinimum();
        float max = data.getYMax() + (data.getYMax() - min) * axis.getSpaceTop() / 100f;
        return max <= min ? getHeight() : getHeight() * (1f - (y - min) / (max - min));
    }
}
