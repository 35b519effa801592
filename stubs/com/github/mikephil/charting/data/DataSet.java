// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// a labelled list of entries and how they are shown.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<E extends Entry> {

    private List<E> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(0xFF8CEAFF));
    private ValueFormatter valueFormatter;
    private int valueTextColor = 0xFF000000;
    private float valueTextSize = 17f;
    protected boolean drawValues = true;
    protected boolean drawIcons = true;

    public DataSet(List<E> values, String label) {
        this.values = values == null ? new ArrayList<>() : values;
        this.label = label;
    }

    public List<E> getValues() {
        return values;
    }

    public void setValues(List<E> values) {
        this.values = values == null ? new ArrayList<>() : values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return colors.get(0);
    }

    public void setColor(int color) {
        colors = new ArrayList<>(Collections.singletonList(color));
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * Gives null until a formatter is set; the library hands back its default formatter instead
     * and ignores a null passed to the setter.
     */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float valueTextSize) {
        // Stores the size as given; the library converts it from dp to pixels.
        this.valueTextSize = valueTextSize;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }
}
