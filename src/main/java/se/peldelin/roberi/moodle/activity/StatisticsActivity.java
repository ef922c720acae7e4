/*
 * Draws a line chart of each course's needs-grading count per day, for the course ids passed in
 * the "course_ids" extra. onCreate styles the axes, cancels the notification that opened the
 * screen if there was one, and starts a StatisticsLoadTask. In the background, that task reads the
 * statistics and finds the earliest and latest dates. It expands them into a list of consecutive
 * days, labels each day and builds one coloured dataset per course. The helpers return null to
 * mean there is nothing to plot. In that case onPostExecute leaves the chart without data, so its
 * no-data text shows, and a progress layout covers the chart while loading runs.
 */
package se.peldelin.roberi.moodle.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;

public class StatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        LineChart chart = findViewById(R.id.chart);
        chart.setNoDataText(getResources().getString(R.string.chart_no_data));

        YAxis yAxisRight = chart.getAxisRight();
        // Only the left axis is shown, and it uses LeftAxisValueFormatter to print whole-number
        // labels.
        yAxisRight.setEnabled(false);

        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setGridLineWidth(2f);
        yAxisLeft.setGridColor(getResources().getColor(R.color.chart_y_axis_grid_color));
        yAxisLeft.setValueFormatter(new LeftAxisValueFormatter(this));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(getResources().getColor(R.color.chart_x_axis_grid_color));
        xAxis.setGridLineWidth(2f);

        // get parameters passed to activity
        String[] courseIds = getIntent() != null ? getIntent().getStringArrayExtra("course_ids") : null;
        // get notification id, if it was not -1, cancel corresponding notification
        if (getIntent() != null) {
            // -1 is the default for a missing extra, so only a launch that supplied a notification
            // id cancels anything.
            int notificationId = getIntent().getIntExtra("notification_id", -1);

            if (notificationId != -1) {
                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (nManager != null) {
                    nManager.cancel(notificationId);
                }
            }
        }

        // A missing intent or extra passes a null id array into the task as params[0].
        new StatisticsLoadTask().execute(courseIds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistics, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class StatisticsLoadTask extends AsyncTask<String[], Void, LineData> {
        // outer activity, used by AxisMinimumRunnable
        final StatisticsActivity activity = StatisticsActivity.this;

        private StatisticsLoadTask() {}

        /**
         * Walks forward one day at a time from endDates[0] until its yyyy-MM-dd text matches that
         * of endDates[1], adding a copy of each day. endDates[0] is advanced in place, so the
         * caller's array is changed. For example, if the first statistic falls on day D and the
         * last on day D+2, the result is three calendars for D, D+1 and D+2, each with the first
         * statistic's time of day.
         */
        private ArrayList<Calendar> expandDateRange(Calendar[] endDates) {
            if (endDates == null) {
                return null;
            }

            // expand x values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            ArrayList<Calendar> days = new ArrayList<>();
            Calendar tempCal;

            while (!sdf.format(endDates[0].getTime()).equals(sdf.format(endDates[1].getTime()))) {
                tempCal = Calendar.getInstance();
                tempCal.setTimeInMillis(endDates[0].getTimeInMillis());

                days.add(tempCal);
                endDates[0].add(Calendar.DATE, 1);
            }

            // The loop stops before adding the final day, so it is added here.
            tempCal = Calendar.getInstance();
            tempCal.setTimeInMillis(endDates[0].getTimeInMillis());
            days.add(tempCal);

            if (days.size() == 0) {
                return null;
            }

            return days;
        }

        /**
         * Starts first at the current time and last at epoch zero, then narrows them over every
         * statistic of every course. The pair is returned only if at least one statistic is dated
         * before now. Otherwise the method returns null and the task produces no chart data.
         */
        private Calendar[] findEndDates(ArrayList<Course> courses) {
            if (courses == null) {
                return null;
            }

            Calendar[] endDates = new Calendar[2]; // start and end date for statistics
            Calendar first = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            boolean isDateSet = false;

            last.setTimeInMillis(0);
            first.setTimeInMillis(System.currentTimeMillis());

            for (Course course : courses) {
                ArrayList<AssignmentStatistics> statistics = course.getStatistics();

                if (statistics == null) {
                    continue;
                }

                for (AssignmentStatistics assignmentStatistics : statistics) {
                    Date date = assignmentStatistics.getDate();

                    if (date.getTime() < first.getTimeInMillis()) {
                        first.setTime(date);
                        isDateSet = true;
                    }

                    if (date.getTime() > last.getTimeInMillis()) {
                        last.setTime(date);
                    }
                }
            }

            if (isDateSet) {
                endDates[0] = first;
                endDates[1] = last;
            } else {
                endDates = null;
            }

            Log.d("StatisticsActivity", "findEndDates: first=" + first.getTime().toString());
            Log.d("StatisticsActivity", "findEndDates: last=" + last.getTime().toString());

            return endDates;
        }

        /**
         * Each x index gets at most one entry, taken from the first statistic on the same calendar
         * day. Days with no statistic get no entry, so the line skips them. The x index i ties
         * each value to the matching label from getXValues.
         */
        private ArrayList<Entry> createEntries(Course course, ArrayList<Calendar> xValuesCalendar) {
            if (course == null || course.getStatistics() == null) {
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<AssignmentStatistics> statistics = course.getStatistics();

            for (int i = 0; i < xValuesCalendar.size(); i++) {
                for (AssignmentStatistics assignmentStatistics : statistics) {
                    if (sdf.format(assignmentStatistics.getDate()).equals(sdf.format(xValuesCalendar.get(i).getTime()))) {
                        int needsGradingCount = assignmentStatistics.getNeedsGradingCount();
                        entries.add(new Entry(needsGradingCount, i));
                        break;
                    }
                }
            }

            return entries;
        }

        private ArrayList<String> getXValues(ArrayList<Calendar> calendarList) {
            if (calendarList == null) {
                return null;
            }

            ArrayList<String> xValues = new ArrayList<>();
            String xValue;

            for (Calendar calendar : calendarList) {
                // Calendar.MONTH counts from zero, so one is added. The fifth day of the third
                // month becomes "5/3".
                xValue = calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1);
                xValues.add(xValue);
            }

            if (xValues.size() == 0) {
                return null;
            }

            for (String xVal : xValues) {
                Log.d("StatisticsActivity", "getXValues: xValue=" + xVal);
            }

            return xValues;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LineChart chart = findViewById(R.id.chart);
            chart.setVisibility(View.GONE);

            LinearLayout progressLayout = findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Any null from a helper ends the load with null, which onPostExecute treats as nothing to
         * draw.
         */
        @Override
        protected LineData doInBackground(String[]... params) {
            StatisticsDataSource statisticsDataSource = new StatisticsDataSource(getApplicationContext());
            statisticsDataSource.open();
            ArrayList<Course> courses = statisticsDataSource.getAllStatistics(params[0]);
            statisticsDataSource.close();

            Calendar[] endDates = findEndDates(courses);

            if (endDates == null) {
                return null;
            }

            ArrayList<Calendar> days = expandDateRange(endDates);

            if (days == null) {
                return null;
            }

            ArrayList<String> xValues = getXValues(days);

            if (xValues == null) {
                return null;
            }

            Resources resources = StatisticsActivity.this.getApplicationContext().getResources();
            int[] colorList = resources.getIntArray(R.array.colorNumberList);
            ArrayList<Entry> entries;
            ArrayList<LineDataSet> dataSets = new ArrayList<>();

            DataSetValueFormatter dataSetValueFormatter = new DataSetValueFormatter(this);
            boolean needsGrading = false;

            for (int i = 0; i < courses.size(); i++) {
                entries = createEntries(courses.get(i), days);
                LineDataSet dataSet = new LineDataSet(entries, courses.get(i).getCourseCode());
                dataSet.setDrawValues(false);
                // Colours repeat once there are more courses than colours: with four colours, the
                // fifth course reuses the first.
                dataSet.setColor(colorList[i % colorList.length]);
                dataSet.setValueFormatter(dataSetValueFormatter);
                dataSets.add(dataSet);

                if (courses.get(i).getNeedsGradingCount() > 0) {
                    needsGrading = true;
                }
            }

            // When no course has anything to grade, the left axis minimum is set to 2 on the UI
            // thread, because chart views may only be changed there.
            if (!needsGrading) {
                StatisticsActivity.this.runOnUiThread(new AxisMinimumRunnable(this));
            }

            // Labels and datasets share the same day indexing, since both come from the same days
            // list.
            return new LineData(xValues, dataSets);
        }

        @Override
        protected void onPostExecute(LineData lineData) {
            super.onPostExecute(lineData);
            LineChart chart = findViewById(R.id.chart);
            chart.setVisibility(View.VISIBLE);

            LinearLayout progressLayout = findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.GONE);

            // Without data the chart stays visible but empty, which shows the no-data text set in
            // onCreate.
            if (lineData != null) {
                chart.setData(lineData);

                Legend legend = chart.getLegend();
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

                chart.invalidate();
            }
        }
    }

}
