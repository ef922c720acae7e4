package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;
import se.peldelin.roberi.moodle.work.WorkerUtils;

/**
 * The one-time start worker, run by WorkManager at its time, schedules the daily fetch.
 */
public class SchedulingTest extends AppTestBase {

    private void startAtTheChosenTime(boolean daily) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_daily_statistics", daily).commit();
        WorkerUtils.scheduleStartPeriodicFetch(app);
        assertEquals(WorkInfo.State.ENQUEUED, work("PerFetchAllStatsWorker").get(0).getState());
        runDelayedWork("PerFetchAllStatsWorker");
    }

    @Test
    public void dailySettingOnEnqueuesTheDailyFetch() throws Exception {
        startAtTheChosenTime(true);
        await(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork("FetchAllStatisticWorker").get().size() == 1);
        // Lets the daily fetch's first run end: it starts at once and, without remembered
        // credentials, stops at its error.
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(165938) != null
                && !FetchAllStatisticsWorker.isRunning());
    }

    @Test
    public void dailySettingOffEnqueuesNone() throws Exception {
        startAtTheChosenTime(false);
        assertTrue(work("FetchAllStatisticWorker").isEmpty());
    }
}
