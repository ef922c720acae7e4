package se.peldelin.roberi.moodle.work;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class WorkerUtils {

    /**
     * Hours and minutes for the given minutes
     */
    public static String formatMinutes(int minutes) {
        // The value is in milliseconds; 90 minutes gives 5400000 ms and "01:30".
        long millis = minutes * 60 * 1000;
        return formatHoursMinutes(millis);
    }


    /**
     * Format the long to HH:mm
     */
    private static String formatHoursMinutes(long value) {
        // Hours are not wrapped at 24, so 1500 minutes formats as "25:00"; minutes are the
        // remainder after whole hours.
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(value),
                TimeUnit.MILLISECONDS.toMinutes(value) -
                        TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(value)
                        )
                );
    }


    /**
     * Cancel All periodic and one time statistics workers
     */
    public static void cancelStatisticsWorkers() {
        // Stop FetchAllStatisticWorker work request
        WorkManager.getInstance().cancelAllWorkByTag("FetchAllStatisticWorker");
        Log.d("WorkerUtils", "All current FetchAllStatisticWorker are canceled!");

        // This tag matches the one-time starter from scheduleStartPeriodicFetch, so a pending
        // starter cannot launch the periodic fetch after cancelling.
        WorkManager.getInstance().cancelAllWorkByTag("PerFetchAllStatsWorker");
        Log.d("WorkerUtils", "All current PerFetchAllStatsWorker are canceled!");
    }

    /**
     * Hours, minutes and seconds for the given minutes
     */
    public static String formatMinutesWithSeconds(int minutes) {
        long millis = minutes * 60 * 1000;

        return formatHoursMinutesSeconds(millis);
    }

    /**
     * Format the long to HH:mm:ss
     */
    private static String formatHoursMinutesSeconds(long value) {

        // Each field is the total in its unit minus the part already shown in the larger unit;
        // input built from whole minutes always shows 00 seconds.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(value),
                TimeUnit.MILLISECONDS.toMinutes(value) -
                        TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(value)
                        ),
                TimeUnit.MILLISECONDS.toSeconds(value) -
                        TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(value)
                        )
        );
    }



    /**
     * Schedule one time auto logout work request
     */
    public static void scheduleAutoLogout(Context context) {

        // Any pending logout is cancelled first, so a changed or disabled timeout never leaves an
        // older request to fire.
        AutoLogoutWorker.cancelAutoLogoutWork();

        int diff = SettingsActivity.getTimeoutValue(context);

        // Auto logout off
        if (diff == -1) {
            return;
        }
        long diffInMills = diff * 60 * 1000;

        // Create a request to auto logout when work manager starts this request one time!
        OneTimeWorkRequest autoLogoutRequest =
                new OneTimeWorkRequest.Builder(AutoLogoutWorker.class)
                        .setInitialDelay(diffInMills, TimeUnit.MILLISECONDS)
                        .addTag("AutoLogoutWorker")
                        .build();
        WorkManager.getInstance().enqueue(autoLogoutRequest);
        Log.d("WorkerUtils", "New OneTimeWorkRequest for AutoLogoutWorker scheduled in = "
                + formatHoursMinutesSeconds(diffInMills));
    }

    /**
     * Schedule a periodic work request to fetch all statistics once every day
     */
    public static void scheduleDailyStatisticsFetch(Context context) {

        // Cancelling before the check means turning the setting off removes any scheduled fetch.
        cancelStatisticsWorkers(); // Clear old statistics periodic requests

        boolean doUpdate = SettingsActivity.getDailyStatisticsEnabled(context);

        if (doUpdate) {

            // Create a periodic request that runs once every day
            PeriodicWorkRequest fetchAllStatisticRequest =
                    new PeriodicWorkRequest.Builder(FetchAllStatisticsWorker.class,
                            1,
                            TimeUnit.DAYS)
                            .addTag("FetchAllStatisticWorker")
                            .build();
            WorkManager.getInstance().enqueueUniquePeriodicWork("FetchAllStatisticWorker", ExistingPeriodicWorkPolicy.REPLACE, fetchAllStatisticRequest); // REPLACE previous request!
            Log.d("WorkerUtils", "New PeriodicWorkRequest for FetchAllStatisticsWorker scheduled once every day");
        }
    }


    /**
     * Create a One-time request to start periodic fetch statistics worker in the specific time of the day.
     */
    public static void scheduleStartPeriodicFetch(Context context) {

        // Cancelling both tags also stops an active daily fetch, so none runs until the one-time
        // starter fires.
        cancelStatisticsWorkers(); // Clear old statistics requests

        int minutesToday = SettingsActivity.getScheduledTime(context);
        long diff = getInitialDelayMs(minutesToday);

        // Create a one time request that starts the periodic statistics fetch after the delay
        OneTimeWorkRequest startPerFetchAllStatsRequest =
                new OneTimeWorkRequest.Builder(StartPeriodicFetchAllStatisticsWorker.class)
                        .setInitialDelay(diff, TimeUnit.MILLISECONDS)
                        .addTag("PerFetchAllStatsWorker")
                        .build();

        WorkManager.getInstance().enqueue(startPerFetchAllStatsRequest);
        Log.d("WorkerUtils", "New OneTimeWorkRequest for StartPeriodicFetchAllStatisticsWorker scheduled in = "
                + formatHoursMinutesSeconds(diff));
    }

    /**
     * Get the initial delay in MS to determine when the StartPeriodicFetchAllStatisticsWorker should start
     */
    private static long getInitialDelayMs(int minutesToday) {
        Calendar currentTime = Calendar.getInstance();
        int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentTime.get(Calendar.MINUTE);
        int currentSecond = currentTime.get(Calendar.SECOND);
        long difference;
        long result;

        // minutesToday counts minutes since midnight, so 450 splits into 7 hours and 30 minutes.
        int valueHour = minutesToday / 60;
        int valueMinute = minutesToday % 60;

        Log.d("WorkerUtils", "now: " + currentHour + ":" + currentMinute + ":" + currentSecond);
        Log.d("WorkerUtils", "when: " + valueHour + ":" + valueMinute + ":" + 0);

        final String OLD_FORMAT = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        Date d2; // When
        Date d1; // Current time
        try {
            // Both times are parsed by one formatter onto the same date, so the dates cancel and
            // only the time-of-day difference remains.
            d2 = sdf.parse(valueHour + ":" + valueMinute + ":" + 0);
            d1 = sdf.parse(currentHour + ":" + currentMinute + ":" + currentSecond);

            // in milli-seconds
            difference = d2.getTime() - d1.getTime();
            result = difference;

            // Zero or negative means the chosen time is now or already past today, so a full day
            // is added to run it tomorrow. For example, now 22:30:00 and a target of 06:00 gives
            // -16.5 h, plus 24 h is 7.5 h or 27000000 ms.
            if (result <= 0) {
                result = 24 * 60 * 60 * 1000 + difference;
            }

            Log.d("WorkerUtils", "diff: " + result);
            return result;

        } catch (ParseException e) {
            Log.e("WorkerUtils", "getInitialDelayInMs: " + e.getMessage());
        }

        // Reached only when parsing fails, and callers then get -1 instead of a delay.
        return -1; // error
    }
}
