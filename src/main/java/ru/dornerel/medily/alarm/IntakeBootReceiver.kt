/*
 * Rebuilds intake alarms after a boot, an app update, a clock or time zone change, or a change in
 * exact alarm permission. Any other action is ignored. On a single daemon thread the receiver
 * ensures the notification channels, recomputes and replenishes alarms, and schedules the
 * replenish worker if recurring templates exist. A failure is logged, and the broadcast is
 * finished either way.
 */
package ru.dornerel.medily.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class IntakeBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    when (action) {
      // The listed actions fall through to the restore work; every other action returns before
      // goAsync is called.
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED,
      Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED,
      AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> Unit
      else -> return
    }
    val appContext = context.applicationContext
    val pending = goAsync()
    bootExecutor.execute {
      try {
        MedilySoundHelper.ensureSystemPushChannels(appContext)
        MedilyAlarmScheduler.recomputeAndReplenishAlarms(appContext)
        if (MedilyAlarmStore.loadRecurringTemplates(appContext).length() > 0) {
          MedilyAlarmReplenishWorker.ensureScheduled(appContext)
        }
      } catch (t: Throwable) {
        // Failures are logged with the triggering action instead of being rethrown, so finish
        // still runs.
        Log.w("IntakeBootReceiver", "Restoring alarms after $action failed", t)
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    private val bootExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
          Thread(runnable, "medily-boot-alarm-worker").apply { isDaemon = true }
        }
  }
}
