package se.peldelin.roberi.moodle.activity;

import com.github.mikephil.charting.utils.ValueFormatter;

class LeftAxisValueFormatter implements ValueFormatter {
    // statistics activity instance
    final StatisticsActivity activity;

    ///
    /// Standard Constructors
    ///

    LeftAxisValueFormatter(StatisticsActivity activity) {
        this.activity = activity;
    }

    ///
    /// Interface Methods
    ///

    /**
     * Formats an axis value.
     *
     * @param value value to format
     * @return formatted values
     */
    @Override
    public String getFormattedValue(float value) {
        // The int cast truncates toward zero: 2.9 shows as "2" and -0.5 as "0".
        return "" + (int) value;
    }
}
