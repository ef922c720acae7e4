package se.peldelin.roberi.moodle.work;

import androidx.annotation.NonNull;
import androidx.work.Worker;

/**
 * Schedules the daily statistics fetch and always reports success.
 */
class StartPeriodicFetchAllStatisticsWorker extends Worker {

    @NonNull
    @Override
    public Result doWork() {
        WorkerUtils.scheduleDailyStatisticsFetch(this.getApplicationContext());
        return Result.success();
    }

    protected StartPeriodicFetchAllStatisticsWorker() {
        super(null, null);
    }
}
