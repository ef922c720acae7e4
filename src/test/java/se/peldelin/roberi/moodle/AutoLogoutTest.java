/*
 * Checks the automatic logout worker. The @Before method turns on the logged-off notification
 * preference and signs the shared client in through all three steps. afterTimeout pairs scheduling
 * the logout with running its delayed work, and returns the state the work ends in. With no other
 * work running, the logout ends the session and posts a notification. While a statistics fetch is
 * still running, the work fails, the session stays and no notification is posted.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;

import org.junit.Before;
import org.junit.Test;

import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;
import se.peldelin.roberi.moodle.work.WorkerUtils;

/**
 * AutoLogoutWorker, run by WorkManager after the timeout (15 minutes by default).
 */
public class AutoLogoutTest extends AppTestBase {
    /**
     * Obtained through getInstance with the app context; the tests read its login state after the
     * worker has run.
     */
    private MoodleClient client;

    @Before
    public void signIn() {
        // commit writes synchronously, so the preference is stored before any work is scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_log_off_notification", true).commit();
        client = MoodleClient.getInstance(app);
        // The order is CAS login, ticket fetch, then Moodle login; && stops at the first step that
        // returns false, so the assertion fails on any failing step.
        assertTrue(client.loginCas("anna", "secret1") && client.fetchTicket() && client.loginMoodle());
    }

    private WorkInfo.State afterTimeout() throws Exception {
        WorkerUtils.scheduleAutoLogout(app);
        // Runs the work under the AutoLogoutWorker name past its delay and hands back its final
        // state to the caller.
        return runDelayedWork("AutoLogoutWorker");
    }

    private Notification loggedOffNotification() {
        // Notification id 1 on the shadow manager; null when nothing was posted, which the second
        // test checks.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void logsOutAndNotifies() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, afterTimeout());

        assertFalse(client.isLoggedIn());
        assertEquals(app.getString(R.string.notify_logged_off),
                loggedOffNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void leavesTheSessionAloneWhileAFetchRuns() throws Exception {
        // Remembered credentials give the fetch something to sign in with, so it keeps running
        // instead of stopping at an error.
        app.getSharedPreferences("LoginPrefs", 0).edit().putBoolean("rememberMe", true)
                .putString("username", "anna").putString("password", "secret1").commit();
        // Offline, the fetch pauses between its steps, so it is still running when the timeout ends.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FetchAllStatisticsWorker.enqueueFetchStatisticsWork();
        // The logout below must start only after the fetch reports itself running.
        await(FetchAllStatisticsWorker::isRunning);

        // FAILED rather than SUCCEEDED marks the logout being refused while the fetch runs.
        assertEquals(WorkInfo.State.FAILED, afterTimeout());

        assertTrue(client.isLoggedIn());
        assertNull(loggedOffNotification());
        // Waits for the fetch work to succeed, so it ends within the test.
        await(() -> work("FetchAllStatisticWorker").get(0).getState() == WorkInfo.State.SUCCEEDED);
    }
}
