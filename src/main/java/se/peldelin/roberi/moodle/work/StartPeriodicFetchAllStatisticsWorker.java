/*
 * Scheduling job: its doWork only calls WorkerUtils.scheduleDailyStatisticsFetch with the
 * application context and reports success, so that scheduling can be started as WorkManager work.
 */
package se.peldelin.roberi.moodle.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class StartPeriodicFetchAllStatisticsWorker extends Worker {

    @NonNull
    @Override
    public Result doWork() {
        WorkerUtils.scheduleDailyStatisticsFetch(this.getApplicationContext());
        return Result.success();
    }

    public StartPeriodicFetchAllStatisticsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
