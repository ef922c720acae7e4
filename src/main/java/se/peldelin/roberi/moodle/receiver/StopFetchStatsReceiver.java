/*
 * On a broadcast, cancels all statistics fetch work, then removes the notification whose id
 * arrives in the "notification_id" extra.
 */
package se.peldelin.roberi.moodle.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;

public class StopFetchStatsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String TAG = "StopFetchStatsReceiver";
    Log.d(TAG, "Broadcast received");
    // Stop all statistics fetch work
    FetchAllStatisticsWorker.cancelFetchStatisticsWork();
    Log.d(TAG, "All FetchAllStatisticsWorker are stopped");
    if(intent != null){
      // -1 marks a missing extra, so an intent without an id still cancels the work but leaves
      // every notification in place.
      int notificationId = intent.getIntExtra("notification_id", -1);
      if(notificationId != -1){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
          notificationManager.cancel(notificationId);
        }
      }
    }
  }
}
