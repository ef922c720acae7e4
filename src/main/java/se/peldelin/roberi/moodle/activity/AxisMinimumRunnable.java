package se.peldelin.roberi.moodle.activity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import se.peldelin.roberi.moodle.R;

/**
 * Posted by StatisticsLoadTask through runOnUiThread because it touches the chart view. It finds
 * the chart through the task's activity.
 */
class AxisMinimumRunnable implements Runnable {
    // statistics load task instance
    final StatisticsActivity.StatisticsLoadTask task;

    ///
    /// Standard Constructors
    ///

    AxisMinimumRunnable(StatisticsActivity.StatisticsLoadTask task) {
        this.task = task;
    }

    ///
    /// Interface Methods
    ///

    /**
     * Adjusts the left axis of the chart when no course needs grading.
     */
    @Override
    public void run() {
        LineChart chart = task.activity.findViewById(R.id.chart);
        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setAxisMinValue(2f);
    }
}
