/*
 * Saves course statistics through AppTestBase.save, moves the saved rows back in time with raw
 * SQL, and reads them through StatisticsDataSource. One test checks that the history keeps only
 * the last save of each day, while the latest read returns the newest row. The other test builds a
 * version 1 moodle.db by hand and checks that its course survives next to a newly saved one.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;

/**
 * Snapshots in the app's database, their history and a version 1 database.
 */
public class StorageTest extends AppTestBase {

    private static Course dt123g(int ungraded) {
        return course("101", "DT123G Programmering i Java", 2014, 2,
                new Assignment("1001", "Laboration 1", 5, 1, 3, ungraded, null, null));
    }

    /**
     * Gives local-time millis, with the hour at the top of the hour. Calendar months are
     * zero-based, which is why MARCH is used here.
     */
    private static long march2015(int day, int hour) {
        return new GregorianCalendar(2015, Calendar.MARCH, day, hour, 0).getTimeInMillis();
    }

    /** Saves a snapshot now, then moves that save to the given time. */
    private void saveAt(int ungraded, long created) {
        save(dt123g(ungraded));
        // The row just saved carries the current time, which is later than any March 2015 row, so
        // MAX(created) picks out that row alone.
        sql("UPDATE stats SET created = ? WHERE created = (SELECT MAX(created) FROM stats)", created);
    }

    @Test
    public void historyKeepsTheLastSaveOfADayAndLatestIsTheNewestSave() {
        // Two saves on 9 March (1 ungraded at 10:00, 2 at 12:00) and one save on 10 March (3). The
        // history should keep 9 March's 12:00 save and then 10 March's save.
        saveAt(1, march2015(9, 10));
        saveAt(2, march2015(9, 12));
        saveAt(3, march2015(10, 9));

        StatisticsDataSource data = new StatisticsDataSource(app);
        data.open();
        ArrayList<AssignmentStatistics> history = data.getAllStatistics(new String[] {"101"}).get(0).getStatistics();
        AssignmentStatistics latest = data.getLatestStatistics(true, false).get(0).getLatestStatistics();
        data.close();

        assertEquals(2, history.size());
        assertEquals(2, history.get(0).getNeedsGradingCount());
        assertEquals(new Date(march2015(9, 12)), history.get(0).getDate());
        assertEquals(3, history.get(1).getNeedsGradingCount());
        assertEquals(3, latest.getNeedsGradingCount());
        assertEquals(new Date(march2015(10, 9)), latest.getDate());
    }

    @Test
    public void aVersion1DatabaseOpensUpgraded() {
        File file = app.getDatabasePath("moodle.db");
        file.getParentFile().mkdirs();
        // Creates the file directly with only a version 1 course table and version 1, so that the
        // save below finds an existing old database.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("create table course(_id text primary key, name text not null, newAssignments boolean, "
                + "newForumPosts boolean, unreadForumPosts integer);");
        v1.execSQL("insert into course values ('103', 'MA031G Linjär algebra', 0, 0, 0);");
        v1.setVersion(1);
        v1.close();

        save(dt123g(2));

        StatisticsDataSource data = new StatisticsDataSource(app);
        data.open();
        ArrayList<Course> courses = data.getAllCourses(true, false);
        data.close();
        // Old course 103 comes first and keeps its id. The new course 101 also carries a year and
        // a term, which the version 1 table had no columns for.
        assertEquals("103", courses.get(0).getId());
        assertEquals("101", courses.get(1).getId());
        assertEquals(2014, courses.get(1).getYear());
        assertEquals(2, courses.get(1).getTerm());
    }
}
