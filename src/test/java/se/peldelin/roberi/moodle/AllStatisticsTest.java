/*
 * Tests the all-courses statistics screen opened from the login screen's menu. It saves three
 * courses with one graded assignment each, fixes the snapshot time, and reads the displayed list
 * in the default order and after each sort item. shown collects the header line and the course
 * names, while sortedBy clicks an item, lets the work settle and drops the header. The final step
 * checks only that the update item enqueues one FetchAllStatisticWorker job.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.peldelin.roberi.moodle.model.Assignment;

/**
 * Every course's latest statistics, opened from the login screen's menu.
 */
public class AllStatisticsTest extends AppTestBase {

    /** The "Last update:" line, then the course names as listed. */
    private static List<String> shown(Activity activity) {
        // The list is the first child of courseDetails, and its first child is the "Last update:"
        // text.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.courseDetails)).getChildAt(0);
        List<String> lines = new ArrayList<>();
        lines.add(((TextView) list.getChildAt(0)).getText().toString());
        for (int i = 1; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.assignments_statistics_header_course_name);
            // Rows without a course-name header view are skipped, so only course headers are
            // collected.
            if (name != null) {
                lines.add(((TextView) name).getText().toString());
            }
        }
        return lines;
    }

    private static List<String> sortedBy(Activity activity, int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
        List<String> lines = shown(activity);
        return lines.subList(1, lines.size());
    }

    private static Assignment graded(String id, int submitted, int needsGrading, String oldest) throws Exception {
        return new Assignment(id, "Uppgift " + id, 10, 0, submitted, needsGrading, oldest,
                new SimpleDateFormat("yyyy-MM-dd").parse(oldest));
    }

    @Test
    public void listsLatestStatisticsInEachSortOrder() throws Exception {
        save(course("1", "AA100G Alfa", 2015, 1, graded("11", 4, 3, "2015-02-01")),
                course("2", "BB200G Beta", 2015, 1, graded("21", 9, 1, "2015-01-01")),
                course("3", "CC300G Gamma", 2015, 1, graded("31", 9, 5, "2015-03-01")));
        // Sets every snapshot's created time, stored in milliseconds, to a fixed moment, so the
        // header shows a known time rather than now.
        sql("UPDATE stats SET created = ?", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-03-05 14:30").getTime());

        Activity activity = openFromLoginMenu(R.id.action_statistics);

        // The needs-grading counts are 3, 1 and 5, so the default order here, Gamma, Alfa, Beta,
        // matches the ungraded order checked below.
        assertEquals(Arrays.asList("Last update: 2015-03-05 14:30", "CC300G Gamma", "AA100G Alfa", "BB200G Beta"),
                shown(activity));
        assertEquals(Arrays.asList("BB200G Beta", "CC300G Gamma", "AA100G Alfa"),
                sortedBy(activity, R.id.action_sort_graded));
        // The oldest dates run from Beta (January) through Alfa (February) to Gamma (March).
        assertEquals(Arrays.asList("BB200G Beta", "AA100G Alfa", "CC300G Gamma"),
                sortedBy(activity, R.id.action_sort_oldest));
        assertEquals(Arrays.asList("AA100G Alfa", "BB200G Beta", "CC300G Gamma"),
                sortedBy(activity, R.id.action_sort_name));
        assertEquals(Arrays.asList("CC300G Gamma", "AA100G Alfa", "BB200G Beta"),
                sortedBy(activity, R.id.action_sort_ungraded));

        shadowOf(activity).clickMenuItem(R.id.action_update_statistics);
        // Checked right after the click, without settling, so this counts the enqueued job, not a
        // finished run.
        assertEquals(1, work("FetchAllStatisticWorker").size());
    }
}
