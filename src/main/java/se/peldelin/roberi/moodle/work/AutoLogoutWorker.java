/*
 * Runs in the background under WorkManager: it signs the user out of the Moodle client and reports
 * the outcome in a notification. doWork first reads FetchAllStatisticsWorker's static running
 * flag. While a statistics fetch is in progress it gives up with a failure result, so a logout
 * never cuts across that download. Otherwise it calls logout on the shared MoodleClient and, only
 * when the log-off notification setting is on, posts either the logged-out or the not-logged-out
 * notification. cancelAutoLogoutWork is a static entry point that cancels queued or running work
 * by the tag string used here.
 */
package se.peldelin.roberi.moodle.work;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.activity.LoginActivity;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class AutoLogoutWorker extends Worker {

    public AutoLogoutWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Cancels every WorkManager request tagged "AutoLogoutWorker"; requests enqueued under any
     * other tag are left alone.
     */
    public static void cancelAutoLogoutWork() {
        WorkManager.getInstance().cancelAllWorkByTag("AutoLogoutWorker");
        Log.d("AutoLogoutWorker", "All current AutoLogoutWorker are canceled!");
    }

    /**
     * Tapping this notification opens LoginActivity on top of its declared parent stack, built by
     * TaskStackBuilder. FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent with request
     * code 0 and refreshes its extras.
     */
    private void showLoggedOutNotification() {
        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bm = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher);

        // The channel id has to name a channel the app has registered, since on API 26 and later a
        // notification posted to an unknown channel is not shown.
        String NOTIFY_CHANNEL_ID = "logout_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), NOTIFY_CHANNEL_ID);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(bm)
                .setContentTitle(this.getApplicationContext().getResources().getString(R.string.notify_logged_off))
                .setContentText(this.getApplicationContext().getResources().getString(R.string.notify_logged_off_inactivity))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case nothing is posted and no error is
        // raised.
        if (notificationManager != null) {
            // Notification id 1 is shared with showNotLoggedOutNotification, so whichever outcome
            // is posted last replaces the other.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Same layout, channel and tap target as showLoggedOutNotification, but with the
     * not-logged-off strings; used when logout returns false.
     */
    private void showNotLoggedOutNotification() {
        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bm = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher);

        String NOTIFY_CHANNEL_ID = "logout_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), NOTIFY_CHANNEL_ID);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(bm)
                .setContentTitle(this.getApplicationContext().getResources().getString(R.string.notify_not_logged_off))
                .setContentText(this.getApplicationContext().getResources().getString(R.string.notify_not_logged_off_inactivity))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        // The fetch worker keeps this flag set for the whole of its doWork, so a logout requested
        // during a fetch is dropped as failed rather than retried.
        if (FetchAllStatisticsWorker.isRunning()) {
            Log.d("AutoLogoutWorker", "doWork: Should logout, but DailyJob is running. Ignoring logout request.");
            return Result.failure();
        }

        // The boolean result of logout only picks which notification to show. Both branches return
        // success, so a failed logout is reported to the user but is not retried by WorkManager.
        if(MoodleClient.getInstance(this.getApplicationContext()).logout()) {
            Log.d("AutoLogoutWorker", "doWork: we are logged out automatically, show notification");
            if (SettingsActivity.isLogOffNotificationEnabled(this.getApplicationContext())) {
                showLoggedOutNotification();
            }
        }else {
            Log.d("AutoLogoutWorker", "doWork: could not log out automatically, show notification");
            if (SettingsActivity.isLogOffNotificationEnabled(this.getApplicationContext())) {
                showNotLoggedOutNotification();
            }
        }
        return Result.success();
    }
}
