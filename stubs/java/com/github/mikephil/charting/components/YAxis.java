/*
 * Stores its settings with no getters, unlike MPAndroidChart's YAxis, which reads them back.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's YAxis: keeps its settings.
 */
public class YAxis extends AxisBase {
    private boolean enabled = true;
    private float axisMinimum;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinValue(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
