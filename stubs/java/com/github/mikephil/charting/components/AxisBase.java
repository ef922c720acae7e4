package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's AxisBase: keeps the colour and width it is given, under the
 * member names that the app calls.
 */
public class AxisBase {
    private int color;
    private float width;

    public void a(int color) {
        this.color = color;
    }

    public void a(float width) {
        this.width = width;
    }
}
