/*
 * Checks the course list CoursesActivity shows after signing in, and its reaction to a server
 * restart. The list test reads the name views of the list's children. It then stores a blacklist
 * and a semester set in the default preferences and pauses and resumes the screen, after which the
 * list must follow them. The other test restarts the server between login and opening the screen,
 * and expects a dialog that leads back to LoginActivity.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.peldelin.roberi.moodle.activity.CoursesActivity;
import se.peldelin.roberi.moodle.activity.LoginActivity;

/**
 * The teacher's course list.
 */
public class CoursesTest extends AppTestBase {

    private static List<String> shown(CoursesActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled off screen would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_row_courses_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listShowsTeachersCoursesThatBlacklistAndSemestersAllow() throws Exception {
        ActivityController<CoursesActivity> controller =
                Robolectric.buildActivity(CoursesActivity.class, login("anna", "secret1")).setup();
        settle();
        assertEquals(Arrays.asList("DT123G", "DT146G", "MA031G"), shown(controller.get()));

        // Hides course 103 and keeps only 2014 VT and 2015 VT. DT123G is 2014 term 2 (HT), so of
        // the three courses only DT146G, 2015 term 1 (VT), stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet(app.getString(R.string.pref_blacklist_key), new HashSet<>(Arrays.asList("103")))
                .putStringSet(app.getString(R.string.pref_semester_key), new HashSet<>(Arrays.asList("2014 - VT", "2015 - VT")))
                .commit();
        // Pausing and resuming is enough for the list to be filtered anew; the activity is not
        // recreated.
        controller.pause().resume();
        settle();
        assertEquals(Arrays.asList("DT146G"), shown(controller.get()));
    }

    @Test
    public void expiredSessionShowsLoginExceptionDialog() throws Exception {
        Intent courses = login("anna", "secret1");
        // The server restarts after login and before the screen opens, so the courses screen loads
        // against the restarted server.
        restartServer();

        CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class, courses).setup().get();
        settle();

        // Confirms the "login" dialog; LoginActivity must then be the next activity started.
        confirm(activity, "login");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
