package se.peldelin.roberi.moodle.activity;

import se.peldelin.roberi.moodle.R;

/**
 * Touches a view, so it must run on the UI thread. The label reads R.string.last_update, a space,
 * then last.
 */
class LastUpdateRunnable implements Runnable {
    // instance of enclosed task
    final AllAssignmentStatisticsActivity.SortStatisticsTask task;
    // last update string
    final String last;

    ///
    /// Standard Constructors
    ///

    LastUpdateRunnable(AllAssignmentStatisticsActivity.SortStatisticsTask task, String last) {
        this.task = task;
        this.last = last;
    }

    ///
    /// Interface Methods
    ///

    /**
     * Sets last update of all assignments.
     */
    @Override
    public void run() {
        // set last update view text
        task.lastUpdateText.setText(task.activity.getResources().getString(R.string.last_update) + " " + last);
    }
}
