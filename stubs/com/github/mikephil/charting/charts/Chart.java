// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// a chart view that keeps the data and settings it is given. Nothing is drawn (the library's renderers are
// not rebuilt here) and no touch selects a value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.HashMap;
import java.util.Map;

public abstract class Chart<T extends ChartData<?>> extends View {

    public static final int PAINT_INFO = 7;

    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Map<Integer, Paint> paints = new HashMap<>();
    private MarkerView marker;
    private OnChartValueSelectedListener selectionListener;
    private String noDataText = "No chart data available.";
    protected int animationMillisY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes the data's value range again. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public Paint getPaint(int which) {
        Paint paint = paints.get(which);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paints.put(which, paint);
        }
        return paint;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public OnChartValueSelectedListener getOnChartValueSelectedListener() {
        return selectionListener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Nothing is drawn, so the animation only asks for a redraw. */
    public void animateY(int durationMillis) {
        animationMillisY = durationMillis;
        invalidate();
    }
}
