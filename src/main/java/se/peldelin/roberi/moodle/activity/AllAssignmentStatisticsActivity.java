/*
 * Loads the latest per-course assignment statistics from the local database on a background
 * thread, then sorts them and shows them as a vertical list of collapsed course headers under a
 * "last update" label. onStart runs LoadStatisticsTask only while statisticsList is null, and that
 * task's onPostExecute chains a SortStatisticsTask with the current sortOrder. Menu items start a
 * new sort task with a chosen order, or enqueue a fetch worker. statisticsList and sortOrder are
 * activity fields that both tasks read and write, the sort order is kept across recreation through
 * the saved-instance bundle, and showContent and showMessage switch between the list, the spinner
 * and the status text.
 */
package se.peldelin.roberi.moodle.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.model.comparators.GradedComparator;
import se.peldelin.roberi.moodle.model.comparators.NameComparator;
import se.peldelin.roberi.moodle.model.comparators.NeedsGradingComparator;
import se.peldelin.roberi.moodle.model.comparators.OldestUngradedComparator;
import se.peldelin.roberi.moodle.view.CourseStatisticsHeader;
import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;

/**
 * Activity showing all assignments and assignment statistics across all courses.
 */
public class AllAssignmentStatisticsActivity extends AppCompatActivity {
    /**
     * Bundle key under which onSaveInstanceState stores sortOrder and onCreate reads it back.
     */
    private static final String SORT_ORDER_EXTRA = "sortOrder";
    /**
     * Sort codes passed as the first parameter of SortStatisticsTask, where a switch maps each to
     * a comparator.
     */
    private static final int SORT_ORDER_UNGRADED = 0;
    private static final int SORT_ORDER_GRADED = 1;
    private static final int SORT_ORDER_OLDEST = 2;
    private static final int SORT_ORDER_NAME = 3;

    /**
     * Current order, starting as ungraded; only the sort task's background step changes it, and
     * onCreate restores it after recreation.
     */
    private int sortOrder = SORT_ORDER_UNGRADED;
    /**
     * Loaded courses; null until LoadStatisticsTask finishes, which lets onStart load only once
     * per activity instance; the sort task sorts this same list in place.
     */
    private ArrayList<Course> statisticsList;

    /**
     * Hides both the list and the spinner and leaves only the status text, showing the given
     * message.
     */
    private void showMessage(String message) {
        ScrollView v = findViewById(R.id.courseDetailsScrollView);
        ProgressBar progressBar = findViewById(R.id.assignments_statistics_progress);
        TextView progressTextView = findViewById(R.id.assignments_statistics_progress_status);

        v.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressTextView.setVisibility(View.VISIBLE);
        progressTextView.setText(message);
    }

    /**
     * true shows the scroll view alone; false hides it and shows the spinner with its status text,
     * which both tasks do while they run.
     */
    private void showContent(boolean visibleContent) {
        ScrollView v = findViewById(R.id.courseDetailsScrollView);
        ProgressBar progressBar = findViewById(R.id.assignments_statistics_progress);
        TextView progressTextView = findViewById(R.id.assignments_statistics_progress_status);

        if (visibleContent) {
            v.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressTextView.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assignment_statistics_layout);

        // getInt returns 0, the ungraded order, if the key is missing, so the first sort after
        // recreation reuses the last chosen order.
        if (savedInstanceState != null)
            sortOrder = savedInstanceState.getInt(SORT_ORDER_EXTRA);

        if (getIntent() != null) {
            // Cancel notification if intent has been called
            // from opening the notification:
            int notificationId = getIntent().getIntExtra("notification_id", -1);
            // -1 is the default when the extra is absent, so only launches that carry a
            // notification id cancel a notification.
            if (notificationId != -1) {
                NotificationManager manager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.cancel(notificationId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_assignment_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update_statistics) {
            // Only queues the fetch; the list on screen is not reloaded here.
            FetchAllStatisticsWorker.enqueueFetchStatisticsWork();
            return true;
        } else if (id == R.id.action_sort_ungraded) {
            // Each choice needs a new task object, because an AsyncTask instance can execute only
            // once.
            new SortStatisticsTask().execute(SORT_ORDER_UNGRADED);
            return true;
        } else if (id == R.id.action_sort_graded) {
            new SortStatisticsTask().execute(SORT_ORDER_GRADED);
            return true;
        } else if (id == R.id.action_sort_oldest) {
            new SortStatisticsTask().execute(SORT_ORDER_OLDEST);
            return true;
        } else if (id == R.id.action_sort_name) {
            new SortStatisticsTask().execute(SORT_ORDER_NAME);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onCreate can restore the order when the activity is recreated.
        savedInstanceState.putInt(SORT_ORDER_EXTRA, sortOrder);

        // Always call the super implementation:
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped when the list is already loaded, e.g. when returning to a stopped activity, so
        // the database is not read again on every start.
        if (statisticsList == null) {
            new LoadStatisticsTask().execute();
        }
    }

    /**
     * AsyncTask responsible for loading all statistics from the database.
     * When loading has finished, this task starts SortStatisticsTask
     * to sort the result.
     */
    private class LoadStatisticsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Opens the data source, reads, and closes it, all off the UI thread; the result goes to
         * the activity field instead of the task's return value.
         */
        @Override
        protected Void doInBackground(Void... params) {
            StatisticsDataSource statisticsDataSource =
                    new StatisticsDataSource(getApplicationContext());
            statisticsDataSource.open();
            statisticsList = statisticsDataSource.getLatestStatistics(false, true);
            statisticsDataSource.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Chained here so that sorting starts only after statisticsList has been assigned, using
         * the saved or current sortOrder.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Sort statistics:
            new SortStatisticsTask().execute(sortOrder);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner while the database is read.
            showContent(false);
        }
    }

    /**
     * AsyncTask responsible for sorting and publishing all loaded statistics.
     */
    class SortStatisticsTask extends AsyncTask<Integer, Course, Void> {
        /**
         * Container built in onPreExecute, filled in onProgressUpdate and attached in
         * onPostExecute; null tells onPostExecute that nothing was loaded.
         */
        private LinearLayout lLayout;
        TextView lastUpdateText;
        // outer activity, used by LastUpdateRunnable
        final AllAssignmentStatisticsActivity activity = AllAssignmentStatisticsActivity.this;

        /**
         * Private, but still callable from the outer activity, which creates every instance.
         */
        private SortStatisticsTask() {}

        @Override
        protected Void doInBackground(Integer... params) {
            // Happens when a sort item is chosen before LoadStatisticsTask has finished; setting
            // lLayout to null makes onPostExecute show the could-not-load message instead of the
            // list.
            if (statisticsList == null) {
                // Statistics have not been loaded yet:
                lLayout = null;
                return null;
            }

            // Any value other than the four codes matches no case, so the list keeps its current
            // order but that value is still stored as sortOrder.
            switch (params[0]) {
                case SORT_ORDER_UNGRADED:
                    // Sorts the shared list in place, so the new order also persists for the next
                    // sort.
                    Collections.sort(statisticsList, new NeedsGradingComparator(true));
                    break;
                case SORT_ORDER_GRADED:
                    Collections.sort(statisticsList, new GradedComparator(true));
                    break;
                case SORT_ORDER_OLDEST:
                    Collections.sort(statisticsList, new OldestUngradedComparator());
                    break;
                case SORT_ORDER_NAME:
                    Collections.sort(statisticsList, new NameComparator());
                    break;
            }
            // Reached only when a list exists, so a sort tried before loading leaves the previous
            // order in place.
            sortOrder = params[0];

            // Updating 'Last updated':
            StatisticsDataSource statisticsDataSource =
                    new StatisticsDataSource(getApplicationContext());
            statisticsDataSource.open();
            Date latestStatisticsDate = statisticsDataSource.getLatestDate();
            statisticsDataSource.close();

            // The pattern comes from string resources; SimpleDateFormat formats with the default
            // locale.
            String dateFormat = getResources().getString(R.string.last_update_date_format);
            final String dateStr = new SimpleDateFormat(dateFormat).format(latestStatisticsDate);
            // The label belongs to the UI, so the text is handed to a runnable on the UI thread
            // rather than set from this background thread.
            runOnUiThread(new LastUpdateRunnable(this, dateStr));

            // Adding views:
            for (Course course : statisticsList) {
                // Views cannot be built on this thread, so each course goes to onProgressUpdate on
                // the UI thread, in the sorted order.
                publishProgress(course);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Course... values) {
            super.onProgressUpdate(values);

            // Each course gets one collapsed header followed by a spacer row inflated straight
            // into lLayout.
            for (Course course : values) {
                CourseStatisticsHeader statisticsView = new CourseStatisticsHeader(getBaseContext());
                statisticsView.setAssignmentStatistics(course.getLatestStatistics());
                statisticsView.setExpanded(false);
                // lLayout is not attached to the window yet, so adding rows here does not relayout
                // the screen until onPostExecute attaches it.
                lLayout.addView(statisticsView);

                // Add separating space:
                View.inflate(getBaseContext(), R.layout.row_assignments_statistics_space, lLayout);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is shown first; in the null case showMessage then hides it again and leaves
            // only the message text.
            showContent(true);
            if (lLayout == null) {
                showMessage(getResources().getString(R.string.could_not_load_statistics));
            } else {
                LinearLayout layout = findViewById(R.id.courseDetails);
                // Clears the previous list so a re-sort replaces it rather than appending to it.
                layout.removeAllViews();
                layout.addView(lLayout);

                ScrollView scrollView = findViewById(R.id.courseDetailsScrollView);
                scrollView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: shows the spinner and builds a fresh
            // container whose first child is the last-update label that LastUpdateRunnable
            // receives.
            showContent(false);

            // Create the ViewGroup
            lLayout = new LinearLayout(getApplicationContext());
            lLayout.setOrientation(LinearLayout.VERTICAL);

            // Add 'Last update: ' text:
            lastUpdateText = new TextView(getApplicationContext());
            lastUpdateText.setText(getResources().getString(R.string.last_update));
            lastUpdateText.setTextSize(12);
            int textColor = getResources().getColor(R.color.all_assignments_statistics_last_update_color);
            lastUpdateText.setTextColor(textColor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Puts the label at the right edge, above the course rows.
            params.gravity = Gravity.RIGHT;
            lLayout.addView(lastUpdateText, params);

        }
    }

}
