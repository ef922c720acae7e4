/*
 * Checks the statistics fetch worker as WorkManager runs it. fetchAs stores remembered
 * credentials, enqueues the work and waits until it succeeds under its tag. It then returns the
 * notification with id 165938. latest reads the newest saved courses back from the statistics
 * database. The last test schedules the daily fetch without remembered credentials. It checks that
 * nothing is saved and that the notification's stop action cancels the work and removes the
 * notification.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import se.peldelin.roberi.moodle.activity.AllAssignmentStatisticsActivity;
import se.peldelin.roberi.moodle.activity.StatisticsActivity;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;
import se.peldelin.roberi.moodle.work.WorkerUtils;

/**
 * The background fetch as WorkManager runs it, against the stand-in server.
 */
public class FetchStatisticsTest extends AppTestBase {
    /**
     * The unique work name the fetch worker's work infos are looked up by.
     */
    private static final String TAG = "FetchAllStatisticWorker";

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private ArrayList<Course> latest() {
        StatisticsDataSource data = new StatisticsDataSource(app);
        // Opened just for this read and closed right after. The result is null, not an empty list,
        // when nothing was saved.
        data.open();
        ArrayList<Course> courses = data.getLatestStatistics(true, false);
        data.close();
        return courses;
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Remembers the credentials as LoginActivity does, then fetches as the update item does. */
    private Notification fetchAs(String username, String password) throws Exception {
        app.getSharedPreferences("LoginPrefs", 0).edit().putBoolean("rememberMe", true)
                .putString("username", username).putString("password", password).commit();
        FetchAllStatisticsWorker.enqueueFetchStatisticsWork();
        // The notification is read only once the work has reached SUCCEEDED.
        await(() -> work(TAG).get(0).getState() == WorkInfo.State.SUCCEEDED);
        return notifications().getNotification(165938);
    }

    @Test
    public void fetchSavesOneSnapshotAndPostsTheSummary() throws Exception {
        Notification summary = fetchAs("anna", "secret1");

        ArrayList<Course> saved = latest();
        // The saved courses come back in id order, 101 then 102.
        assertEquals(Arrays.asList("101", "102"), Arrays.asList(saved.get(0).getId(), saved.get(1).getId()));
        assertEquals(2014, saved.get(0).getYear());
        assertEquals(2, saved.get(0).getTerm());
        AssignmentStatistics dt123g = saved.get(0).getLatestStatistics();
        // 4 is the 2+2 of Laboration 1 and 2, as also shown on the statistics screen.
        assertEquals(4, dt123g.getNeedsGradingCount());
        // 1002 needs grading but has no drafts: its oldest date is fetched too.
        assertEquals("Thursday, 30 October 2014, 11:59 PM", dt123g.getAssignments().stream()
                .filter(a -> a.getAssignmentId().equals("1002")).findFirst().get().getOldestUngradedString());

        // 6 is the sum of the per-course lines below, 4 + 2.
        assertEquals("You have 6 ungraded assignments", text(summary, Notification.EXTRA_TEXT));
        // Each line is the course code, two spaces, then that course's count.
        assertArrayEquals(new String[] {"DT123G  4 ungraded assignments", "DT146G  2 ungraded assignments"},
                Arrays.stream(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                        .map(String::valueOf).toArray());
        // No summary text while every course fits in the lines; compare the "+1 more" case below.
        assertNull(summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // The first action opens AllAssignmentStatisticsActivity and the second
        // StatisticsActivity. Their saved intents are read back through the shadow.
        assertEquals(2, summary.actions.length);
        assertEquals(AllAssignmentStatisticsActivity.class.getName(),
                shadowOf(summary.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(StatisticsActivity.class.getName(),
                shadowOf(summary.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void summaryListsSixCoursesThenCountsTheRest() throws Exception {
        Notification summary = fetchAs("cecilia", "secret3");

        // Six lines plus "+1 more" means seven courses have ungraded work: six get a line and the
        // seventh is only counted.
        assertEquals(6, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("+1 more", text(summary, Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void withoutRememberMeItSavesNothingAndStopCancelsTheWork() throws Exception {
        // Turned on before scheduling, as the daily fetch requires.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_daily_statistics", true).commit();

        // The daily fetch runs at once, fails, and waits for its next day.
        WorkerUtils.scheduleDailyStatisticsFetch(app);
        String rememberMe = app.getString(R.string.notify_remember_me);
        // All three must hold at once: a notification exists, its text is the remember-me message,
        // and the work is ENQUEUED again for its next run.
        await(() -> notifications().getNotification(165938) != null
                && rememberMe.equals(text(notifications().getNotification(165938), Notification.EXTRA_TEXT))
                && work(TAG).get(0).getState() == WorkInfo.State.ENQUEUED);
        // Nothing was saved, so the database read returns null.
        assertNull(latest());

        Notification.Action stop = notifications().getNotification(165938).actions[0];
        assertEquals(app.getString(R.string.stop), stop.title.toString());
        // Sending the stop action's pending intent must cancel the work and remove the
        // notification.
        stop.actionIntent.send();
        await(() -> work(TAG).get(0).getState() == WorkInfo.State.CANCELLED);
        assertNull(notifications().getNotification(165938));
    }
}
