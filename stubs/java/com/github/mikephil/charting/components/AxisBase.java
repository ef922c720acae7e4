package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's AxisBase: keeps the grid colour and width it is given.
 */
public class AxisBase {
    private int color;
    private float width;

    public void setGridColor(int color) {
        this.color = color;
    }

    public void setGridLineWidth(float width) {
        this.width = width;
    }
}
