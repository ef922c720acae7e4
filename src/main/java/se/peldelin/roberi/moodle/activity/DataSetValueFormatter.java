package se.peldelin.roberi.moodle.activity;

import com.github.mikephil.charting.utils.ValueFormatter;

class DataSetValueFormatter implements ValueFormatter {
    // statistics load task instance
    final StatisticsActivity.StatisticsLoadTask task;

    ///
    /// Standard Constructors
    ///

    DataSetValueFormatter(StatisticsActivity.StatisticsLoadTask task) {
        this.task = task;
    }

    ///
    /// Interface Methods
    ///

    /**
     * Formats dataset value.
     *
     * @param value value to format
     * @return formatted value
     */
    @Override
    public String getFormattedValue(float value) {
        // The int cast truncates toward zero: 3.7 shows as "3", so fractions never appear.
        return "" + (int) value;
    }
}
