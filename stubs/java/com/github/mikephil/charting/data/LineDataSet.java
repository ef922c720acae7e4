/*
 * Stores entries and a label. The colour, draw-values flag and formatter have no getters here,
 * unlike MPAndroidChart's LineDataSet, which has them.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: one labelled line of entries, with its settings.
 */
public class LineDataSet {
    private final List<Entry> yVals;
    private final String label;
    private boolean drawValues = true;
    private int color;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
