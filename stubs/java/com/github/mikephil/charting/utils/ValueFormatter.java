package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ValueFormatter: turns a chart value into its label.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
