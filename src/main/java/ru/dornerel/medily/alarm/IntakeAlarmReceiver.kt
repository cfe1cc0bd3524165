/*
 * Handles broadcasts for one medication intake alarm. One action fires the reminder, and the
 * others come from notification buttons that mark the dose taken, dismiss it, or snooze it. Each
 * broadcast carries the alarm as a JSON string, which is parsed on the calling thread; the rest of
 * the work then runs on a shared background thread under goAsync. A fired alarm is stored, shown
 * as a notification and sent to JS as an event. A user action stops the tone and clears the slot's
 * notifications, and for take and snooze it also records a pending action that is emitted to JS.
 */
package ru.dornerel.medily.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class IntakeAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast with no action, no alarm_json extra or unparsable JSON is dropped here, before
    // goAsync, so there is nothing to finish.
    val action = intent.action ?: return
    val json = intent.getStringExtra("alarm_json") ?: return
    val alarm = try {
      JSONObject(json)
    } catch (e: Throwable) {
      return
    }
    // If the intent has no notif_id extra, the notification ID is derived from the alarm itself.
    val notifId = intent.getIntExtra("notif_id", MedilyAlarmScheduler.displayNotifIdFor(alarm))
    val appCtx = context.applicationContext

    // goAsync keeps the broadcast open after onReceive returns, so the finally block below must
    // call finish on every path, including failures.
    val pending = goAsync()
    alarmExecutor.execute {
      try {
        when (action) {
          "ru.dornerel.medily.ACTION_FIRE_INTAKE_ALARM" -> {
            try {
              // A store failure is ignored so that the notification and the JS event still go out.
              MedilyAlarmStore.appendFiredAlarm(appCtx, alarm)
            } catch (_: Throwable) {
            }
            MedilyAlarmScheduler.postIntakeNotification(appCtx, alarm, false)
            MedilyAlarmModule.emitEventToJs("MedilyIntakeDue", alarm.toString())
            // The replenish worker is ensured only while recurring templates exist; its KEEP
            // policy means repeated fires do not restart its period.
            if (MedilyAlarmStore.loadRecurringTemplates(appCtx).length() > 0) {
              MedilyAlarmReplenishWorker.ensureScheduled(appCtx)
            }
          }

          "ru.dornerel.medily.ACTION_MARK_TAKEN" -> {
            MedilySoundHelper.stopAlarmTone(appCtx)
            MedilyAlarmScheduler.dismissNotification(appCtx, notifId)
            val slotId = alarm.optString("slotId", "")
            val medId = alarm.optString("medicationId", "")
            // The origin fields take precedence: originDateIso is used if present, otherwise
            // dateIso, otherwise an empty string; the same applies to the scheduled time.
            val dateIso = alarm.optString("originDateIso", alarm.optString("dateIso", ""))
            val scheduledTime = alarm.optString("originScheduledTime", alarm.optString("scheduledTime", ""))
            // Taken cancels the slot's scheduled alarms, whereas dismiss below only clears its
            // notifications.
            MedilyAlarmScheduler.cancelAlarmsForSlot(appCtx, slotId, medId, dateIso, scheduledTime)
            // TAKE is recorded with 0 snooze minutes and no new date or time.
            recordAndEmitAction(appCtx, alarm, "TAKE", 0, null, null)
          }

          "ru.dornerel.medily.ACTION_DISMISS" -> {
            MedilySoundHelper.stopAlarmTone(appCtx)
            MedilyAlarmScheduler.dismissNotification(appCtx, notifId)
            val slotId = alarm.optString("slotId", "")
            val medId = alarm.optString("medicationId", "")
            val dateIso = alarm.optString("originDateIso", alarm.optString("dateIso", ""))
            val scheduledTime = alarm.optString("originScheduledTime", alarm.optString("scheduledTime", ""))
            MedilyAlarmScheduler.dismissSlotNotifications(appCtx, slotId, medId, dateIso, scheduledTime)
          }

          "ru.dornerel.medily.ACTION_SNOOZE_15" -> {
            handleSnooze(appCtx, alarm, notifId, 15)
          }

          "ru.dornerel.medily.ACTION_SNOOZE_30" -> {
            handleSnooze(appCtx, alarm, notifId, 30)
          }

          "ru.dornerel.medily.ACTION_SNOOZE_60" -> {
            handleSnooze(appCtx, alarm, notifId, 60)
          }
        }
      } catch (e: Throwable) {
        // swallow to avoid crashing broadcast receiver
      } finally {
        // This runs whether the branch succeeded, threw, or matched no action.
        pending.finish()
      }
    }
  }

  companion object {
    /**
     * With a single thread, receiver tasks run one at a time in submission order; the daemon flag
     * keeps the thread from holding the process alive.
     */
    private val alarmExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
          Thread(runnable, "medily-alarm-receiver-worker").apply { isDaemon = true }
        }

    /**
     * Builds an action record for the alarm's slot, stores it as pending, and emits
     * MedilyIntakeAction to JS only if the store accepted it.
     */
    fun recordAndEmitAction(
        context: Context,
        alarm: JSONObject,
        actionType: String,
        snoozeMinutes: Int,
        newTimeHHmm: String?,
        newDateIso: String? = null,
    ) {
      val slotId = alarm.optString("slotId", "")
      // Blank slot IDs and the test_preview_slot are never recorded or emitted.
      if (slotId.isBlank() || slotId == "test_preview_slot") return

      // A fresh random UUID gives every recorded action its own ID, even for repeated taps on the
      // same slot.
      val actionId = UUID.randomUUID().toString()
      val actionObj =
          JSONObject().apply {
            put("actionId", actionId)
            put("slotId", slotId)
            put("medicationId", alarm.optString("medicationId", ""))
            put(
                "dateIso",
                alarm.optString("originDateIso", alarm.optString("dateIso", "")),
            )
            put(
                "scheduledTime",
                alarm.optString("originScheduledTime", alarm.optString("scheduledTime", "")),
            )
            put("action", actionType)
            put("snoozeMinutes", snoozeMinutes)
            if (newTimeHHmm != null) put("newTimeHHmm", newTimeHHmm)
            if (newDateIso != null) put("newDateIso", newDateIso)
            put("timestampMs", System.currentTimeMillis())
          }

      // If appendPendingAction returns false, the action is neither emitted nor retried.
      if (MedilyAlarmStore.appendPendingAction(context, actionObj)) {
        MedilyAlarmModule.emitEventToJs("MedilyIntakeAction", actionObj.toString())
      }
    }
  }

  /**
   * Snooze first silences and clears the current notifications, then schedules the new alarm, and
   * only then records the action with the new date and time.
   */
  private fun handleSnooze(appCtx: Context, alarm: JSONObject, notifId: Int, mins: Int) {
    MedilySoundHelper.stopAlarmTone(appCtx)
    MedilyAlarmScheduler.dismissNotification(appCtx, notifId)
    val slotId = alarm.optString("slotId", "")
    val medId = alarm.optString("medicationId", "")
    val dateIso = alarm.optString("originDateIso", alarm.optString("dateIso", ""))
    val scheduledTime = alarm.optString("originScheduledTime", alarm.optString("scheduledTime", ""))
    MedilyAlarmScheduler.dismissSlotNotifications(appCtx, slotId, medId, dateIso, scheduledTime)
    // The pair is destructured as (date, HH:mm) for the snoozed alarm.
    val (newDateIso, newTimeHHmm) = MedilyAlarmScheduler.scheduleQuickSnooze(appCtx, alarm, mins)
    recordAndEmitAction(appCtx, alarm, "SNOOZE", mins, newTimeHHmm, newDateIso)
  }
}
