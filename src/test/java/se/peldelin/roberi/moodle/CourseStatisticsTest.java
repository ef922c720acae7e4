/*
 * Checks the statistics shown when a course in the list is tapped. In portrait the tap starts
 * AssignmentStatisticsActivity, which is built from the started intent. In landscape the
 * statistics fill a pane inside CoursesActivity. assertShown reads the header's six values and
 * each assignment row from the first child of courseDetails, on either screen. One test blocks the
 * serial AsyncTask executor to check which load's result ends up on screen after the pane is
 * replaced and the screen recreated. Another checks that setting statistics twice adds no
 * duplicate rows.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.peldelin.roberi.moodle.activity.AssignmentStatisticsActivity;
import se.peldelin.roberi.moodle.activity.CoursesActivity;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.view.AssignmentStatisticsRow;
import se.peldelin.roberi.moodle.view.CourseStatisticsHeader;

/**
 * Tapping a course shows its statistics, in the activity (portrait) or the details pane
 * (landscape).
 */
public class CourseStatisticsTest extends AppTestBase {

    /** Opens the courses screen after signing in and taps the course at the position. */
    private CoursesActivity tapCourse(int position) throws Exception {
        // setup creates, starts and resumes the activity. settle runs before the tap so the list
        // is filled, and again after it so the tap's effects are in place.
        CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class, login("anna", "secret1")).setup().get();
        settle();
        tap(activity, position);
        settle();
        return activity;
    }

    private static void tap(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // getChildAt takes the visible child index, which matches the adapter position only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Checks the header (name, participants, active, ungraded, graded, oldest) and each row (name, needs grading, submitted, oldest). */
    private static void assertShown(Activity activity, String[] header, String[]... rows) {
        // The header must be the first child of courseDetails; the cast fails if another view
        // comes first.
        CourseStatisticsHeader view = (CourseStatisticsHeader) ((ViewGroup) activity.findViewById(R.id.courseDetailsScrollView)
                .findViewById(R.id.courseDetails)).getChildAt(0);
        // The order matches the expected header array: name, participants, active students,
        // ungraded, graded, oldest ungraded.
        int[] ids = {R.id.assignments_statistics_header_course_name, R.id.assignments_statistics_header_participants_value,
                R.id.assignments_statistics_header_active_students_value, R.id.assignments_statistics_header_ungraded_value,
                R.id.assignments_statistics_header_graded_value, R.id.assignments_statistics_header_oldest_ungraded_value};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(header[i], text(view, ids[i]));
        }
        ViewGroup data = view.findViewById(R.id.assignments_statistics_header_data);
        // The row count must match exactly, so duplicated or missing rows fail.
        assertEquals(rows.length, data.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            AssignmentStatisticsRow row = (AssignmentStatisticsRow) data.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.assignment_statistics_view_assignment_name));
            assertEquals(rows[i][1], text(row, R.id.assignment_statistics_view_needs_grading_value));
            assertEquals(rows[i][2], text(row, R.id.assignment_statistics_view_total_submitted_value1));
            // A hidden oldest-ungraded field is compared as null, so rows with nothing ungraded
            // expect null rather than text.
            assertEquals(rows[i][3], row.findViewById(R.id.assignment_statistics_view_oldest_ungraded_value).isShown()
                    ? text(row, R.id.assignment_statistics_view_oldest_ungraded_value) : null);
        }
    }

    @Test
    public void portraitOpensActivityWithHeaderAndRows() throws Exception {
        // In portrait the tap starts another activity instead of filling a pane; its intent is
        // taken to build that activity.
        Intent next = shadowOf(tapCourse(0)).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(AssignmentStatisticsActivity.class, next).setup().get();
        settle();

        // Ungraded 4 is 2+2+0 over the rows, and the oldest date is the earliest row date, that of
        // Laboration 1.
        assertShown(activity,
                new String[] {"DT123G Programmering i Java", "5", "3", "4", "2", "Monday, 6 October 2014, 10:15 AM"},
                new String[] {"Laboration 1", "2", "3", "Monday, 6 October 2014, 10:15 AM"},
                new String[] {"Laboration 2", "2", "3", "Thursday, 30 October 2014, 11:59 PM"},
                new String[] {"Projekt", "0", "0", null});
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsDetailsPane() throws Exception {
        CoursesActivity activity = tapCourse(1);

        // Null here means the landscape tap started no activity and showed the statistics in
        // place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Ungraded 2 is 0+2 over the rows, and the oldest date is the only dated row's date.
        assertShown(activity,
                new String[] {"DT146G Databaser", "4", "3", "2", "3", "Monday, 9 March 2015, 6:30 PM"},
                new String[] {"Inlämning 1", "0", "3", null},
                new String[] {"Inlämning 2", "2", "2", "Monday, 9 March 2015, 6:30 PM"});
    }

    @Test
    @Config(qualifiers = "land")
    public void loadsEndingAfterTheirPaneIsReplacedOrRecreatedAreDropped() throws Exception {
        ActivityController<CoursesActivity> controller = Robolectric.buildActivity(CoursesActivity.class, login("anna", "secret1")).setup();
        settle();
        tap(controller.get(), 0);
        // Runs the queued main-looper work so the first course's load has begun before the next
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        // A course with no assignments cancels the running load and replaces its pane; its own
        // load is held back until the screen has been recreated.
        CountDownLatch held = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this task blocks any AsyncTask
        // queued after it until the latch opens or 30 seconds pass.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> held.await(30, TimeUnit.SECONDS)));
        // The third course has no assignments; its own load queues behind the blocked task.
        tap(controller.get(), 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated while the load is still held, so that load finishes after its pane's screen is
        // gone.
        controller.recreate();
        // Opening the latch lets the held load run; settle waits for it.
        held.countDown();
        settle();

        // The recreated screen must show only the no-assignments text; a finished load writing its
        // results into this screen would change it.
        assertEquals("This course has no assignments",
                ((TextView) controller.get().findViewById(R.id.assignments_statistics_progress_status)).getText().toString());
    }

    @Test
    public void headerShowsEachAssignmentOnceWhenSetAgain() {
        CourseStatisticsHeader header = new CourseStatisticsHeader(app);
        Course course = course("102", "DT146G Databaser", 2015, 1, new Assignment("2001", "Inlämning 1"),
                new Assignment("2002", "Inlämning 2"));
        // Set twice with the same snapshot, the header must still hold one row per assignment, 2
        // here.
        header.setAssignmentStatistics(course.getLatestStatistics());
        header.setAssignmentStatistics(course.getLatestStatistics());

        assertEquals(2, ((ViewGroup) header.findViewById(R.id.assignments_statistics_header_data)).getChildCount());
    }
}
