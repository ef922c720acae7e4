/*
 * Checks the needs-grading line chart opened from the login screen's stats menu item. Two
 * snapshots of two courses are saved, and the first is shifted back a day in the stats table. The
 * chart must then show one line per course, with one point per day. With nothing saved, the chart
 * has no data and shows its no-data text.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import se.peldelin.roberi.moodle.model.Assignment;

/**
 * The needs-grading chart, opened from the login screen's menu.
 */
public class ChartTest extends AppTestBase {

    private LineChart chart() throws Exception {
        return openFromLoginMenu(R.id.action_stats).findViewById(R.id.chart);
    }

    /**
     * Gives the date back days before today as day/month without padding, with the 0-based
     * Calendar month raised by one; for example, back 1 on 5 March gives "4/3".
     */
    private static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -back);
        return c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1);
    }

    private static Assignment ungraded(String id, int needsGrading) {
        // Only the id and needsGrading vary; the other counts are fixed at 5, 0 and 5, and both
        // date fields are null.
        return new Assignment(id, "Uppgift " + id, 5, 0, 5, needsGrading, null, null);
    }

    @Test
    public void chartsEachCoursesNeedsGradingPerDay() throws Exception {
        save(course("101", "DT123G Java", 2014, 2, ungraded("1001", 2), ungraded("1002", 1)),
                course("102", "DT146G Databaser", 2015, 1, ungraded("1004", 4)));
        // Moves every stored snapshot back 24 hours, in milliseconds, so the first save falls on
        // yesterday and the second save on today.
        sql("UPDATE stats SET created = created - ?", 24 * 3600 * 1000L);
        save(course("101", "DT123G Java", 2014, 2, ungraded("1001", 1), ungraded("1002", 0)),
                course("102", "DT146G Databaser", 2015, 1, ungraded("1004", 2)));

        List<String> lines = new ArrayList<>();
        LineChart chart = chart();
        for (LineDataSet set : chart.getData().getDataSets()) {
            StringBuilder line = new StringBuilder(set.getLabel());
            for (Entry entry : set.getYVals()) {
                // Each point is written as index:value, with the float chart value cast to int.
                line.append(' ').append(entry.getXIndex()).append(':').append((int) entry.getVal());
            }
            lines.add(line.toString());
        }

        assertEquals(Arrays.asList(day(1), day(0)), chart.getData().getXVals());
        // Each point sums a course's assignments for that day: DT123G is 2+1=3 then 1+0=1, and
        // DT146G is 4 then 2. Each label is only the first word of the course name.
        assertEquals(Arrays.asList("DT123G 0:3 1:1", "DT146G 0:4 1:2"), lines);
    }

    @Test
    public void noStatisticsShowsNoDataText() throws Exception {
        LineChart chart = chart();

        assertNull(chart.getData());
        assertEquals("No statistics to show yet", chart.getNoDataText());
    }
}
