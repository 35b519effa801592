// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// an axis and its settings.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private ValueFormatter valueFormatter;
    private float granularity = 1f;
    private float axisMinimum = Float.NaN;
    private int labelCount = 6;
    protected boolean forceLabels;
    protected int gridColor = 0xFF808080;
    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;
    protected boolean drawAxisLine = true;

    /**
     * Gives null until a formatter is set; the library hands back its default axis formatter
     * instead.
     */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** NaN until set: the chart then starts the axis at the smallest value. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Both overloads store any count; the library clamps the label count to between 2 and 25.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }
}
