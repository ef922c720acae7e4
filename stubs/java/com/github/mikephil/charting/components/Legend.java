package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: keeps where it goes.
 */
public class Legend {
    public enum LegendPosition { RIGHT_OF_CHART_CENTER }

    private LegendPosition position;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
