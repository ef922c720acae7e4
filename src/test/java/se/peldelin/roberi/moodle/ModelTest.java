/*
 * Checks model behaviour that needs no server: CoursesArrayAdapter's semester filter, four course
 * comparators, and a Course with one snapshot sent through a Parcel. fetched builds the courses
 * for the comparator and parcel tests. Each course gets a single assignment whose counts and
 * oldest date vary. sorted sorts a copy, so the order the caller passed stays as given.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.model.comparators.GradedComparator;
import se.peldelin.roberi.moodle.model.comparators.NameComparator;
import se.peldelin.roberi.moodle.model.comparators.NeedsGradingComparator;
import se.peldelin.roberi.moodle.model.comparators.OldestUngradedComparator;

/**
 * The semester filter, the comparators and a Course through a Parcel.
 */
public class ModelTest extends AppTestBase {

    /** A course with one snapshot of one assignment, made as FetchAllStatisticsWorker makes it. */
    private static Course fetched(String id, String name, int submitted, int ungraded, Date oldest) {
        // Year 2015 and term 1 are fixed, and both boolean arguments are false.
        Course course = new Course(id, name, 2015, 1, false, false);
        AssignmentStatistics statistics = new AssignmentStatistics();
        statistics.setAssignments(new ArrayList<>(Arrays.asList(new Assignment(id + "1", "Inlämning", 4, 1,
                submitted, ungraded, oldest == null ? null : oldest.toString(), oldest))));
        course.addStatistics(statistics);
        return course;
    }

    private static List<Course> sorted(Comparator<Course> comparator, Course... courses) {
        // Arrays.asList over a clone is a fixed-size list that List.sort can reorder in place
        // without touching the varargs array.
        List<Course> list = Arrays.asList(courses.clone());
        list.sort(comparator);
        return list;
    }

    @Test
    public void semesterFilterKeepsTheChosenSemesters() throws Exception {
        Course ht14 = new Course("101", "DT123G", 2014, 2, false, false);
        Course vt14 = new Course("105", "DT001G", 2014, 1, false, false);
        Course vt15 = new Course("102", "DT146G", 2015, 1, false, false);
        Course ht15 = new Course("106", "DT002G", 2015, 2, false, false);
        CoursesArrayAdapter adapter = new CoursesArrayAdapter(app, new ArrayList<>(Arrays.asList(ht14, vt14, vt15, ht15)));

        AtomicBoolean done = new AtomicBoolean();
        // The filter text joins semesters with ';', each written as year, " - ", then HT or VT.
        // Filtering runs asynchronously, and the listener sets the flag when it ends.
        adapter.getFilter().filter("2014 - HT;2015 - VT", count -> done.set(true));
        await(done::get);

        // HT matches term 2 and VT term 1, so only 2014 term 2 and 2015 term 1 remain, in their
        // original order.
        assertEquals(Arrays.asList(ht14, vt15), adapter.getShownCourses());
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void comparatorsOrderAsNamed() {
        Course a = fetched("102", "DT146G Databaser", 5, 1, new GregorianCalendar(2015, 2, 9).getTime());
        Course b = fetched("104", "ik060G Webbutveckling", 2, 2, new GregorianCalendar(2014, 11, 15).getTime());
        Course undated = fetched("103", "MA031G Linjär algebra", 3, 0, null);

        // With the flag true the order is descending by needs grading: b has 2, a 1 and undated 0.
        assertEquals(Arrays.asList(b, a, undated), sorted(new NeedsGradingComparator(true), undated, b, a));
        // The order is descending, in line with submitted minus needs grading: a is 5-1=4, undated
        // 3-0=3 and b 2-2=0.
        assertEquals(Arrays.asList(a, undated, b), sorted(new GradedComparator(true), undated, b, a));
        // Oldest date first, and the course with no date last. Calendar months are 0-based, so b
        // is December 2014 and a is March 2015.
        assertEquals(Arrays.asList(b, a, undated), sorted(new OldestUngradedComparator(), undated, b, a));
        // The order a, b, undated means case is ignored; a plain String comparison would put
        // "MA031G" before "ik060G".
        assertEquals(Arrays.asList(a, b, undated), sorted(new NameComparator(), undated, b, a));
    }

    @Test
    public void courseWithASnapshotSurvivesAParcel() {
        Date oldest = new GregorianCalendar(2015, 2, 9, 18, 30).getTime();
        Course course = fetched("102", "DT146G Databaser", 2, 2, oldest);
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class before the fields. The position is reset to 0 so the
        // read starts at the beginning.
        parcel.writeParcelable(course, 0);
        parcel.setDataPosition(0);

        Course back = parcel.readParcelable(Course.class.getClassLoader(), Course.class);

        // Beyond equality, each field below is checked on its own, including both the Date and its
        // string form.
        assertEquals(course, back);
        assertEquals(2015, back.getYear());
        assertEquals(1, back.getStatistics().size());
        Assignment assignment = back.getLatestStatistics().getAssignments().get(0);
        assertEquals(2, assignment.getNeedsGradingCount());
        assertEquals(oldest, assignment.getOldestUngradedDate());
        assertEquals(oldest.toString(), assignment.getOldestUngradedString());
    }
}
