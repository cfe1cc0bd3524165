/*
 * Schedules and runs a WorkManager job that refreshes upcoming alarms about every 12 hours;
 * callers only schedule it while recurring templates exist.
 */
package ru.dornerel.medily.alarm

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodically runs [MedilyAlarmScheduler.recomputeAndReplenishAlarms]; a failed run asks WorkManager for a retry.
 */
class MedilyAlarmReplenishWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

  override fun doWork(): Result =
      try {
        MedilyAlarmScheduler.recomputeAndReplenishAlarms(applicationContext)
        Result.success()
      } catch (_: Throwable) {
        // Any throwable becomes a retry, so WorkManager reruns the job after its backoff.
        Result.retry()
      }

  companion object {
    /**
     * One unique name identifies the periodic job, so ensureScheduled and cancel act on the same
     * work.
     */
    const val UNIQUE_WORK_NAME = "medily_alarm_replenish_v1"

    fun ensureScheduled(context: Context) {
      try {
        // The 12-hour period with a 1-hour flex lets each run happen within the last hour of its
        // period.
        val periodic =
            PeriodicWorkRequestBuilder<MedilyAlarmReplenishWorker>(
                    repeatInterval = 12,
                    repeatIntervalTimeUnit = TimeUnit.HOURS,
                    flexTimeInterval = 1,
                    flexTimeIntervalUnit = TimeUnit.HOURS,
                )
                .build()
        // The KEEP policy leaves an already enqueued job and its timing unchanged, so calling this
        // on every fire or boot creates no duplicates.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic,
        )
      } catch (_: Throwable) {
      }
    }

    /**
     * Cancelling the unique work stops future replenish runs; errors, like those from scheduling,
     * are swallowed.
     */
    fun cancel(context: Context) {
      try {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
      } catch (_: Throwable) {
      }
    }
  }
}
