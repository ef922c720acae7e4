package se.peldelin.roberi.moodle;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

/**
 * Application used to create notification channels (if sdk supports it).
 */
public class App extends Application {
    private void createFetchDoneChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_fetch_done_name);
            String description = getString(R.string.channel_fetch_done_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the id used when posting; a changed id creates a separate
            // channel and the old one keeps its settings.
            NotificationChannel channel = new NotificationChannel("fetch_done_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // getSystemService can return null; then the channel is not created and notifications
            // for it are not shown on API 26+.
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void createLogoutChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_logout_name);
            String description = getString(R.string.channel_logout_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("logout_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void createFetchRunningChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_fetch_running_name);
            String description = getString(R.string.channel_fetch_running_description);
            // Low importance lets the running-fetch notification appear without sound, unlike the
            // done and logout channels.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("fetch_running_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creating a channel that already exists updates only its name and description, so calling
     * this on every start keeps user changes.
     */
    private void createNotificationChannels() {
        createFetchRunningChannel();
        createFetchDoneChannel();
        createLogoutChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26+ channels must exist before anything is posted to them, so they are created
        // when the process starts.
        createNotificationChannels();

        Log.d("Application", "onCreate");
    }
}
