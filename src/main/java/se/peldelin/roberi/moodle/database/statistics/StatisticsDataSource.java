/*
 * Stores scraped Moodle course data in SQLite and reads it back as Course objects. open() must run
 * first, because every insert and query uses the database field it fills; close() releases the
 * helper. saveCourses writes each course row, its assignment rows and one stats row per
 * assignment, all stamped with a single timestamp, so one save forms one snapshot.
 * getAllStatistics rebuilds every snapshot per course from one joined, ordered query, while
 * getAllCourses and getLatestStatistics apply blacklist and semester filters read from the default
 * shared preferences.
 */
package se.peldelin.roberi.moodle.database.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.database.DatabaseHelper;

public class StatisticsDataSource {
    /**
     * Null until open() runs; the insert and query methods dereference it.
     */
    private SQLiteDatabase database;
    private final DatabaseHelper dbHelper;
    private final Context context;


    public StatisticsDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
        this.context = context;
    }


    /**
     * Inserts a new (or replaces an existing) course object in the database
     */
    private long insertCourse(Course course) {
        // Returns -1 for a null course or a failed insert, otherwise the row id. CONFLICT_REPLACE
        // removes any row with the same _id first, so saving a course again overwrites it, and
        // unreadForumPosts is reset to 0 each time.
        if (course == null) return -1;

        ContentValues values = new ContentValues();
        values.put("_id", course.getId());
        values.put("name", course.getName());
        values.put("newAssignments", course.hasNewAssignments());
        values.put("newForumPosts", course.hasNewForumPosts());
        values.put("unreadForumPosts", 0);
        values.put("year", course.getYear());
        values.put("term", course.getTerm());

        long row = database.insertWithOnConflict("course",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Log.d("AssignStatsDataSource", "insertCourse: row=" + row + " - " + course.getId() + " - " + course.getName());
        return row;
    }

    /**
     * Inserts the statistics of every assignment of the course in the database
     */
    private boolean insertStatistics(Course course, Date date) {
        // Each call appends rows: the plain insert has no conflict handling, so every save adds
        // one stats row per assignment, tied to it by assignmentId and to the save by created. A
        // course without latest statistics counts as success and a null assignment list as
        // failure; insert results are only logged.
        if (course == null) return false;

        AssignmentStatistics statistics = course.getLatestStatistics();

        if (statistics == null) return true; // nothing to insert

        ArrayList<Assignment> list = statistics.getAssignments();

        if (list == null) return false;

        for (Assignment assignment : list) {
            ContentValues values = new ContentValues();
            values.put("created", date.getTime());
            values.put("participants", assignment.getParticipantCount());
            values.put("drafts", assignment.getDraftCount());
            values.put("submitted", assignment.getSubmittedCount());
            values.put("needsGrading", assignment.getNeedsGradingCount());
            values.put("oldestUngradedString", assignment.getOldestUngradedString());
            // A missing oldest-ungraded date is stored as NULL; the readers turn stored values of
            // 0 or less back into null.
            values.put("oldestUngradedDate",
                    assignment.getOldestUngradedDate() != null
                            ? assignment.getOldestUngradedDate().getTime() : null);

            values.put("assignmentId", assignment.getAssignmentId());

            long row = database.insert("stats", null, values);
            Log.d("AssignStatsDataSource", "insertStats: row=" + row + " - " + course.getName()
                    + " - " + assignment.getName());
        }

        return true;
    }

    /**
     * Inserts (or replaces) assignments into database from a course object
     */
    private boolean insertAssignments(Course course) {
        // Replaces assignment rows by _id and links each to its course through course_id, which
        // the readers' joins use; the null rules match insertStatistics.
        if (course == null) return false;

        AssignmentStatistics scraped = course.getLatestStatistics();

        if (scraped == null) return true; // nothing to insert

        ArrayList<Assignment> assignments = scraped.getAssignments();

        if (assignments == null) return false;

        for (Assignment assignment : assignments) {
            ContentValues values = new ContentValues();
            values.put("_id", assignment.getAssignmentId());
            values.put("name", assignment.getName());
            values.put("course_id", course.getId());

            long row = database.insertWithOnConflict("assignment",
                    null, values, SQLiteDatabase.CONFLICT_REPLACE);

            Log.d("AssignStatsDataSource", "insertAssignments: row=" + row
                    + " - " + assignment.getAssignmentId() + " - " + assignment.getName());
        }

        return true;
    }

    /**
     * Builds an OR of year/term pairs from the semester preference: null when the preference is
     * unset, an empty builder when the set is empty. Each entry must contain '-': the text before
     * it is the year, the text after it the term, where "ht" in any case maps to 2 and anything
     * else to 1. For {"2015-ht", "2016-vt"} the result is ((year=2015 AND term=2) OR (year=2016
     * AND term=1)), in the set's iteration order.
     */
    private StringBuilder semesterClause() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = sharedPref.getStringSet(context.getResources().getString(R.string.pref_semester_key), null);

        if (set == null) {
            return null;
        }

        StringBuilder sbInSemester = new StringBuilder();
        if (set.size() > 0) {
            sbInSemester.append("(");
            for (String item : set) {
                String[] p = item.split("-");
                String year = p[0].trim();
                String term = p[1].trim();

                sbInSemester.append("(year=");
                sbInSemester.append(year);
                sbInSemester.append(" AND term=");
                sbInSemester.append(term.equalsIgnoreCase("ht") ? 2 : 1);
                sbInSemester.append(") OR ");
            }

            // Drops the trailing " OR " (4 characters) left by the last pair.
            sbInSemester.setLength(sbInSemester.length() - 4);
            sbInSemester.append(")");
        }

        return sbInSemester;
    }

    /**
     * Same null and empty contract as semesterClause; entries are pasted unquoted, so {"12", "40"}
     * gives course._id NOT IN (12, 40).
     */
    private StringBuilder blacklistClause() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = sharedPref.getStringSet(context.getResources().getString(R.string.pref_blacklist_key), null);

        if (set == null) {
            return null;
        }

        StringBuilder sbNotInBlacklist = new StringBuilder();
        if (set.size() > 0) {
            sbNotInBlacklist.append("course._id NOT IN (");
            for (String value : set) {
                sbNotInBlacklist.append(value);
                sbNotInBlacklist.append(", ");
            }

            // Removes the final ", " separator.
            sbNotInBlacklist.setLength(sbNotInBlacklist.length() - 2);
            sbNotInBlacklist.append(")");
        }

        return sbNotInBlacklist;
    }



    /**
     * Gets all the courses from the database
     */
    public ArrayList<Course> getAllCourses(boolean includeBlacklisted, boolean onlyFromSelectedSemesters) {
        // Returns null, not an empty list, when no course row matches. WHERE and AND are added
        // only for clauses that are non-null and non-empty, so an empty preference set behaves
        // like no filter.
        Log.d("AssignStatsDataSource", "getAllCourses(includeBlacklisted=" + includeBlacklisted
                + ", onlyFromSelectedSemesters=" + onlyFromSelectedSemesters + ")");

        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT * ");
        sbQuery.append("FROM ");
        sbQuery.append("course");

        StringBuilder sbNotInBlacklist = null;
        if (!includeBlacklisted) {
            sbNotInBlacklist = blacklistClause();
        }

        Log.d("AssignStatsDataSource", "sbNotInBlacklist="
                + (sbNotInBlacklist != null ? sbNotInBlacklist.toString() : "null"));

        StringBuilder sbInSemester = null;
        if (onlyFromSelectedSemesters) {
            sbInSemester = semesterClause();
        }

        Log.d("AssignStatsDataSource", "sbInSemester="
                + (sbInSemester != null ? sbInSemester.toString() : "null"));

        // Example with both filters set: SELECT * FROM course WHERE course._id NOT IN (12) AND
        // ((year=2015 AND term=2));
        if ((!includeBlacklisted && sbNotInBlacklist != null && sbNotInBlacklist.length() > 0)
                || (onlyFromSelectedSemesters && sbInSemester != null && sbInSemester.length() > 0)) {
            sbQuery.append(" WHERE ");
        }

        if (!includeBlacklisted && sbNotInBlacklist != null) {
            sbQuery.append(sbNotInBlacklist);
        }

        if ((!includeBlacklisted && sbNotInBlacklist != null && sbNotInBlacklist.length() > 0)
                && (onlyFromSelectedSemesters && sbInSemester != null && sbInSemester.length() > 0)) {
            sbQuery.append(" AND ");
        }

        if (onlyFromSelectedSemesters && sbInSemester != null) {
            sbQuery.append(sbInSemester);
        }

        sbQuery.append(";");

        Log.d("AssignStatsDataSource", sbQuery.toString());

        Cursor cursor = database.rawQuery(sbQuery.toString(), null);
        Log.d("AssignStatsDataSource", "courses=" + cursor.getCount());

        ArrayList<Course> courses = null;

        if (cursor.getCount() > 0) {
            courses = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Positions follow the course columns listed in getAllStatistics: 0 id, 1 name, 2
                // and 3 flags, 5 year, 6 term; column 4 is not read.
                Course course = new Course(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        (cursor.getInt(2) == 1), // newAssignments
                        (cursor.getInt(3) == 1)  // newForumPosts
                );

                courses.add(course);
            }
        }

        cursor.close();
        return courses;
    }

    public ArrayList<Course> getAllStatistics(String[] courseIds) {
        // A null or empty courseIds leaves out the WHERE, so all courses are read; ids are joined
        // unquoted, e.g. {"3", "7"} gives WHERE course._id IN (3, 7).
        String inClause = "";
        StringBuilder sbInClause = new StringBuilder();
        if (courseIds != null && courseIds.length > 0) {
            for (int i = 0; i < courseIds.length - 1; i++) {
                sbInClause.append(courseIds[i]);
                sbInClause.append(", ");
            }

            sbInClause.append(courseIds[courseIds.length - 1]);
            inClause = "WHERE course._id IN ("
                    + sbInClause.toString() + ") ";
        }


        // The LEFT JOINs keep courses that lack assignments or stats. Sorting by numeric course
        // id, then created, puts all rows of one course together and each snapshot's rows next to
        // each other, which the grouping loop below depends on.
        String query = "SELECT * FROM course "
                + "LEFT JOIN assignment ON course._id = assignment.course_id "
                + "LEFT JOIN stats ON assignment._id = stats.assignmentId "
                + inClause
                + " ORDER BY CAST(course._id as decimal) ASC, created ASC;";

        /**
         * 0  course._id
         * 1  course.name
         * 2  course.newAssignments
         * 3  course.newForumPosts
         * 4  course.unreadForumPosts
         * 5  course.year
         * 6  course.term
         * 7  assignment._id
         * 8  assignment.name
         * 9  assignment.course_id
         * 10 stats._id
         * 11 stats.created
         * 12 stats.participants
         * 13 stats.drafts
         * 14 stats.submitted
         * 15 stats.needsGrading
         * 16 stats.oldestUngradedString
         * 17 stats.oldestUngradedDate
         * 18 stats.assignmentId
         */

        Log.d("AssignStatsDataSource", "getAllStatistics: " + query);

        Cursor cursor = database.rawQuery(query, null);
        Log.d("AssignStatsDataSource", "getAllStatistics: row count=" + cursor.getCount());

        ArrayList<Course> courses = null;
        Course course = null;
        ArrayList<Assignment> assignments = null;

        // Both hold values from the previous row; the empty starting id sends the first row into
        // the new-course branch.
        long currentTime = -1;
        String currentCourseId = "";

        while (cursor.moveToNext()) {
            String nextCourseId = cursor.getString(0); //course id
            long nextTime = cursor.getLong(11); //stats.created

            /**
             * We are still in the same course
             */
            if (nextCourseId.equalsIgnoreCase(currentCourseId)) {

                /**
                 *  Is this a new observation time for this course?
                 *  i.e. same course ID, but different time stamp
                 */
                if (nextTime != currentTime) {
                    // A changed timestamp within one course closes the group collected so far.
                    // Days are compared as yyyyMMdd strings in the default time zone, so
                    // isDifferentObservation is false only when the next row is later on the same
                    // day, and then the group is not added. Example: 09:00 then 09:02 on one day
                    // leaves out the 09:00 group; 09:00 followed by a row on the next day adds it.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    String curDateString = format.format(currentTime);
                    String nextDateString = format.format(nextTime);

                    /**
                     * It may be the same observation time, but next assignment gives statistics
                     * for a subsequent date. Check for this in order to avoid that we save statistics
                     * from same observations that occurs at different times, but on the same day
                     */
                    boolean sameDay = curDateString.equals(nextDateString);
                    boolean nextDateAfterCurrentDate = nextTime > currentTime;

                    boolean isDifferentObservation = !sameDay || !nextDateAfterCurrentDate;

                    /**
                     * Add current scraped statistics and save to course object
                     */
                    AssignmentStatistics statistics =
                            new AssignmentStatistics(course, new Date(currentTime), assignments);

                    /**
                     * But only if this assignment corresponds to a date not spanning multiple segments
                     * at approximately the same time and date (avoid multiple observations given
                     * different statistics)
                     */
                    if (isDifferentObservation) {
                        if (course != null) {
                            course.addStatistics(statistics);
                        }
                    }

                    // The list restarts whether or not the group was kept, so the current row
                    // begins the new group.
                    assignments = new ArrayList<Assignment>();
                }

            } else {  // new course!
                // On a course change the previous course receives its last group and joins the
                // result list, which is created lazily, so a query with no rows returns null.
                if (course != null) {
                    course.addStatistics(
                            new AssignmentStatistics(course, new Date(currentTime), assignments));

                    if (courses == null) {
                        courses = new ArrayList<>();
                    }

                    courses.add(course);
                }

                course = new Course(
                        nextCourseId,
                        cursor.getString(1),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        (cursor.getInt(2) == 1), // newAssignments
                        (cursor.getInt(3) == 1)  // newForumPosts
                );

                assignments = new ArrayList<Assignment>();
                currentCourseId = nextCourseId;
            }

            // Each row adds one assignment to the current group; a stored oldest-ungraded date of
            // 0 or less becomes null.
            Assignment assignment = new Assignment(
                    cursor.getString(7), // assignment id
                    cursor.getString(8), // assignment name
                    cursor.getInt(12),   // participant count
                    cursor.getInt(13),   // draft count
                    cursor.getInt(14),   // submitted count
                    cursor.getInt(15),   // needs grading count
                    cursor.getString(16),// oldest ungraded string
                    cursor.getLong(17) > 0 ? new Date(cursor.getLong(17)) : null // oldest ungraded date
            );

            // Set after the branch, so on the next row currentTime still holds this row's created
            // value for the comparison.
            currentTime = cursor.getLong(11);

            if (assignments != null) {
                assignments.add(assignment);
            }
        }

        // The loop stores a course only when the next one starts, so the last course and its final
        // group are flushed here.
        if (course != null) {
            course.addStatistics(new AssignmentStatistics(course, new Date(currentTime), assignments));

            if (courses == null) {
                courses = new ArrayList<>();
            }

            courses.add(course);
        }

        cursor.close();

        // Logging only: prints each course's snapshot dates and needs-grading counts.
        if (courses != null) {
            for (Course c : courses) {
                Log.d("AssignStatsDataSource", "getAllStatistics: course=" + c.getCourseCode()
                        + ", " + c.getYear());

                for (AssignmentStatistics statistics : c.getStatistics()) {
                    Log.d("AssignStatsDataSource", "getAllStatistics: created="
                            + statistics.getDate() + ", ungraded="
                            + statistics.getNeedsGradingCount());
                }
            }
        }

        return courses;
    }

    /**
     * Closes the helper's database; open() must run again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    public void insertCourses(ArrayList<Course> courses) {
        // Writes course rows only, skipping null entries and ignoring insert results; assignments
        // and stats are left untouched.
        if (courses == null) return;

        for (Course course : courses) {
            if (course == null) continue;

            insertCourse(course);
        }
    }

    public ArrayList<Course> getLatestStatistics(boolean includeBlacklisted, boolean onlyFromSelectedSemesters) {
        Log.d("AssignStatsDataSource", "getLatestStatistics(includeBlacklisted=" + includeBlacklisted
                + ", onlyFromSelectedSemesters=" + onlyFromSelectedSemesters + ")");

        // Inner joins keep only courses whose assignments have stats, and created must equal the
        // newest created value in the whole stats table, which saveCourses gives to every row of
        // one save; courses missing from the latest save are not returned.
        StringBuilder sbQuery = new StringBuilder();

        sbQuery.append("SELECT * ");
        sbQuery.append("FROM course, assignment, stats ");
        sbQuery.append("WHERE course._id = assignment.course_id ");
        sbQuery.append("AND assignment._id = stats.assignmentId ");
        sbQuery.append("AND created = ( ");
        sbQuery.append("SELECT MAX(created) FROM stats) ");

        StringBuilder sbNotInBlacklist = null;
        if (!includeBlacklisted) {
            sbNotInBlacklist = blacklistClause();
        }

        Log.d("AssignStatsDataSource", "sbNotInBlacklist="
                + (sbNotInBlacklist != null ? sbNotInBlacklist.toString() : "null"));

        StringBuilder sbInSemester = null;
        if (onlyFromSelectedSemesters) {
            sbInSemester = semesterClause();
        }

        Log.d("AssignStatsDataSource", "sbInSemester="
                + (sbInSemester != null ? sbInSemester.toString() : "null"));

        // The query already has WHERE, so the filters are joined with AND, under the same
        // non-empty rules as getAllCourses.
        if ((!includeBlacklisted && sbNotInBlacklist != null && sbNotInBlacklist.length() > 0)
                || (onlyFromSelectedSemesters && sbInSemester != null && sbInSemester.length() > 0)) {
            sbQuery.append(" AND ");
        }

        if (!includeBlacklisted && sbNotInBlacklist != null) {
            sbQuery.append(sbNotInBlacklist);
        }

        if ((!includeBlacklisted && sbNotInBlacklist != null && sbNotInBlacklist.length() > 0)
                && (onlyFromSelectedSemesters && sbInSemester != null && sbInSemester.length() > 0)) {
            sbQuery.append(" AND ");
        }

        if (onlyFromSelectedSemesters && sbInSemester != null) {
            sbQuery.append(sbInSemester);
        }

        // Only course order matters here, since every row shares one created value.
        sbQuery.append(" ORDER BY CAST(course._id as decimal) ASC;");

        Log.d("AssignStatsDataSource", sbQuery.toString());

        Cursor cursor = database.rawQuery(sbQuery.toString(), null);

        Log.d("AssignStatsDataSource", "getLatestStatistics: " + cursor.getCount());

        // Same column layout as in getAllStatistics()

        ArrayList<Course> courses = null;

        Course course = null;
        ArrayList<Assignment> assignments = null;

        long currentTime = -1;
        String currentCourseId = "";

        while (cursor.moveToNext()) {
            String nextCourseId = cursor.getString(0);

            // Groups rows by course only; all of a course's rows go into one AssignmentStatistics
            // dated at the latest time.
            if (!nextCourseId.equalsIgnoreCase(currentCourseId)) {
                if (course != null) {
                    course.addStatistics(
                            new AssignmentStatistics(course, new Date(currentTime), assignments));

                    if (courses == null) {
                        courses = new ArrayList<>();
                    }

                    courses.add(course);
                }

                course = new Course(
                        nextCourseId,
                        cursor.getString(1),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        (cursor.getInt(2) == 1), //newAssignments
                        (cursor.getInt(3) == 1)  //newForumPosts
                );

                assignments = new ArrayList<Assignment>();
                currentCourseId = nextCourseId;
            }

            Assignment assignment = new Assignment(
                    cursor.getString(7), // assignment id
                    cursor.getString(8), // assignment name
                    cursor.getInt(12),   // participant count
                    cursor.getInt(13),   // draft count
                    cursor.getInt(14),   // submitted count
                    cursor.getInt(15),   // needs grading count
                    cursor.getString(16),// oldest ungraded string
                    cursor.getLong(17) > 0 ? new Date(cursor.getLong(17)) : null // oldest ungraded date
            );

            currentTime = cursor.getLong(11);

            if (assignments != null) {
                assignments.add(assignment);
            }
        }

        // Flushes the last course; null is returned when nothing matched.
        if (course != null) {
            course.addStatistics(new AssignmentStatistics(course, new Date(currentTime), assignments));

            if (courses == null) {
                courses = new ArrayList<>();
            }

            courses.add(course);
        }
        cursor.close();

        return courses;
    }

    public Date getLatestDate() {
        // An aggregate without GROUP BY returns one row, whose value is the largest created time
        // in milliseconds.
        Cursor cursor = database.rawQuery("SELECT MAX(created) FROM stats", null);

        Date date = null;
        if (cursor.moveToFirst()) {
            long latest = cursor.getLong(0);
            date = new Date(latest);
        }

        cursor.close();

        return date;
    }

    /**
     * Saves data from moodle to database
     */
    public boolean saveCourses(ArrayList<Course> courses) {
        // Returns false for a null list or at the first failed step; no transaction is used, so
        // courses written before a failure stay saved. Null entries are skipped. For each course,
        // the course row comes first, then its assignments, then their stats.
        if (courses == null) return false;

        // This shared timestamp is what lets MAX(created) in getLatestStatistics match every row
        // of this save and lets getAllStatistics group those rows as one snapshot.
        Date now = new Date(); //have same date for all courses

        for (Course course : courses) {
            if (course == null) continue;

            if (insertCourse(course) == -1) return false;
            if (!insertAssignments(course)) return false;
            if (!insertStatistics(course, now)) return false;
        }

        return true;
    }

    public void open() {
        // Must run before any insert or query; getWritableDatabase creates or upgrades the file
        // through DatabaseHelper when needed.
        database = dbHelper.getWritableDatabase();
    }
}
