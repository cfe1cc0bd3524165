/*
 * Exercises the intake alarm parts that Android drives rather than JavaScript: the AlarmManager
 * firing path, IntakeAlarmReceiver's taken, snooze and dismiss actions, IntakeBootReceiver, the
 * replenish worker and IntakeAlarmActivity. Each test sets up state through the React module or
 * MedilyAlarmStore. It then triggers the part as the system would, with a fired alarm, a broadcast
 * or a started activity. Finally it checks the event sent to JavaScript, the stored alarms, the
 * pending-action queue, AlarmManager's schedule, WorkManager's state or the posted notification.
 */
package ru.dornerel.medily.alarm

import android.app.AlarmManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.dornerel.medily.R

class IntakeComponentsTest : ReactHostTest() {
  /**
   * Parses the store's pending-action JSON into an array so tests can count its entries.
   */
  private fun pendingActions() = JSONArray(MedilyAlarmStore.peekPendingActions(app))

  /**
   * Fires the earliest armed alarm through the shadow and returns the alarm JSON its PendingIntent
   * carried, which is the payload the receiver got.
   */
  private fun fireNext(): JSONObject {
    val next = alarmManager.peekNextScheduledAlarm()!!
    alarmManager.fireAlarm(next)
    return JSONObject(shadowOf(next.operation).savedIntent.getStringExtra(MedilyAlarmScheduler.EXTRA_ALARM_JSON)!!)
  }

  private fun send(action: String, alarm: JSONObject) {
    // The literal key alarm_json is used here, while the app reads
    // MedilyAlarmScheduler.EXTRA_ALARM_JSON, so these tests also pin that extra's value.
    app.sendBroadcast(Intent(app, IntakeAlarmReceiver::class.java).setAction(action).putExtra("alarm_json", alarm.toString()))
  }

  /**
   * Returns the state of the first work item under the replenish worker's unique name, or null
   * when nothing was ever enqueued under it.
   */
  private fun workState() =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork(MedilyAlarmReplenishWorker.UNIQUE_WORK_NAME).get().firstOrNull()?.state

  @Test
  fun firedAlarmIsLoggedNotifiedAndSentToJavaScript() {
    // Saving a template enqueues the replenish work, which is then cancelled. The ENQUEUED state
    // awaited below can therefore only come from firing the alarm.
    js("MedilyAlarm", "saveRecurringAlarmTemplates", JSONArray().put(JSONObject().put("medicationId", "t")).toString())
    WorkManager.getInstance(app).cancelAllWork().result.get()
    js("MedilyAlarm", "scheduleAlarms", JSONArray().put(occurrence("due", 5)).toString())

    val alarm = fireNext()
    assertEquals("MedilyIntakeDue", nextEvent().first)
    waitFor { workState() == WorkInfo.State.ENQUEUED }
    assertEquals("due", JSONArray(js("MedilyAlarm", "drainFiredAlarms") as String).getJSONObject(0).getString("slotId"))
    val posted = notifications.getNotification(MedilyAlarmScheduler.displayNotifIdFor(alarm))
    // Three actions are expected, the same Taken and two short snoozes that
    // testIntakeNotificationAndBanner checks by title.
    assertEquals(3, posted.actions.size)
  }

  @Test
  fun takenCancelsTheSlotAndQueuesOneTakeAction() {
    val slot = occurrence("taken_slot", 20)
    // This is a repeat of the same slot 10 minutes later. Marking the slot taken must cancel both,
    // leaving only the other slot stored and armed.
    val repeat = JSONObject(slot.toString()).put("alarmKind", "repeat_1").put("offsetMinutes", 10)
    js("MedilyAlarm", "scheduleAlarms", JSONArray().put(slot).put(repeat).put(occurrence("other", 40)).toString())

    send(MedilyAlarmScheduler.ACTION_MARK_TAKEN, slot)
    val event = nextEvent()
    assertEquals("MedilyIntakeAction", event.first)
    assertEquals("TAKE", JSONObject(event.second as String).getString("action"))
    assertEquals(listOf("other"), (0 until MedilyAlarmStore.loadScheduledAlarms(app).length()).map { MedilyAlarmStore.loadScheduledAlarms(app).getJSONObject(it).getString("slotId") })
    assertEquals(1, alarmManager.scheduledAlarms.size)

    // A second taken for the same slot follows. The looper idle and short sleep give any
    // asynchronous handling time to finish, and the queue must still hold a single action.
    send(MedilyAlarmScheduler.ACTION_MARK_TAKEN, slot)
    shadowOf(android.os.Looper.getMainLooper()).idle()
    Thread.sleep(300)
    assertEquals(1, pendingActions().length())
  }

  @Test
  fun snoozeArmsOneAlarmAheadAndKeepsPointingAtTheFirstOccurrence() {
    val slot = occurrence("snooze_slot", 1)
    js("MedilyAlarm", "scheduleAlarms", JSONArray().put(slot).toString())
    // Recording the time before sending bounds the check: the snooze must be armed exactly 60
    // minutes ahead, with 5 seconds allowed for the test's own running time.
    val before = System.currentTimeMillis()
    send(MedilyAlarmScheduler.ACTION_SNOOZE_60, slot)
    val action = JSONObject(nextEvent().second as String)
    assertEquals("SNOOZE", action.getString("action"))
    assertEquals(60, action.getInt("snoozeMinutes"))

    val snooze = alarmManager.scheduledAlarms.single()
    assertTrue(snooze.triggerAtTime - before in 60 * 60_000L..60 * 60_000L + 5_000)
    val armed = MedilyAlarmStore.loadScheduledAlarms(app).getJSONObject(0)
    assertEquals(slot.getString("scheduledTime"), armed.getString("originScheduledTime"))

    // This snoozes the already snoozed alarm. The action must still report the first occurrence's
    // scheduledTime, and the new alarm replaces the old one instead of adding a second.
    send(MedilyAlarmScheduler.ACTION_SNOOZE_15, armed)
    val second = JSONObject(nextEvent().second as String)
    assertEquals(slot.getString("scheduledTime"), second.getString("scheduledTime"))
    assertEquals(15, second.getInt("snoozeMinutes"))
    assertEquals(1, alarmManager.scheduledAlarms.size)
    assertEquals(slot.getString("scheduledTime"), MedilyAlarmStore.loadScheduledAlarms(app).getJSONObject(0).getString("originScheduledTime"))
  }

  @Test
  fun dismissOnlyClearsNotificationsAndThePreviewSlotRecordsNothing() {
    val slot = occurrence("dismiss_slot", 30)
    js("MedilyAlarm", "scheduleAlarms", JSONArray().put(slot).toString())
    js("MedilyAlarm", "sendTestIntakeNotification", slot.toString())
    send(MedilyAlarmScheduler.ACTION_DISMISS, slot)
    waitFor { notifications.size() == 0 }
    // Dismiss removes the notifications but leaves the slot's alarm armed.
    assertEquals(1, alarmManager.scheduledAlarms.size)

    // Marking test_preview_slot taken must queue nothing, so after the following snooze the queue
    // holds exactly one action.
    send(MedilyAlarmScheduler.ACTION_MARK_TAKEN, occurrence("test_preview_slot", 30))
    send(MedilyAlarmScheduler.ACTION_SNOOZE_30, occurrence("dismiss_slot", 30))
    assertEquals("SNOOZE", JSONObject(nextEvent().second as String).getString("action"))
    assertEquals(1, pendingActions().length())
  }

  @Test
  fun bootReceiverRearmsStoredAlarmsAndIgnoresOtherActions() {
    // The horizon is one hour ahead, passed as a Double because numbers from JavaScript arrive
    // that way.
    val horizon = System.currentTimeMillis() + 3_600_000.0
    js("MedilyAlarm", "scheduleAlarmsWithHorizon", JSONArray().put(occurrence("boot", 30)).toString(), horizon)
    js("MedilyAlarm", "saveRecurringAlarmTemplates", JSONArray().put(JSONObject().put("medicationId", "tpl").put("times", JSONArray().put(JSONObject().put("time", "12:00")))).toString())
    val am = app.getSystemService(AlarmManager::class.java)
    // AlarmManager is emptied so that only a receiver-driven rearm can fill it again.
    alarmManager.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }

    // An action the boot receiver does not handle must arm nothing.
    app.sendBroadcast(Intent("android.intent.action.AIRPLANE_MODE").setClass(app, IntakeBootReceiver::class.java))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    Thread.sleep(300)
    assertEquals(0, alarmManager.scheduledAlarms.size)

    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED)) {
      alarmManager.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }
      app.sendBroadcast(Intent(action).setClass(app, IntakeBootReceiver::class.java))
      // The stored occurrence, and the template's days after the hour that JavaScript planned.
      waitFor { alarmManager.scheduledAlarms.size >= 8 }
      val armed = alarmManager.scheduledAlarms.map { JSONObject(shadowOf(it.operation).savedIntent.getStringExtra("alarm_json")!!) }
      // In each pass, exactly one armed alarm may carry med_boot, so rearming twice in a row must
      // not duplicate the stored occurrence.
      assertEquals(1, armed.count { it.getString("medicationId") == "med_boot" })
    }
  }

  @Test
  fun replenishWorkerRecomputesAndSucceeds() {
    MedilyAlarmStore.saveRecurringTemplates(app, JSONArray().put(JSONObject().put("medicationId", "w").put("times", JSONArray().put(JSONObject().put("time", "12:00")))))
    // The worker runs synchronously on a single-thread executor. With one daily template it must
    // leave at least seven stored occurrences.
    val worker = TestWorkerBuilder.from(app, MedilyAlarmReplenishWorker::class.java, Executors.newSingleThreadExecutor()).build()
    assertTrue(worker.doWork() is ListenableWorker.Result.Success)
    assertTrue(MedilyAlarmStore.loadScheduledAlarms(app).length() >= 7)
  }

  @Test
  fun alarmScreenPlaysOnlyWhenAskedAndEachButtonReachesTheReceiver() {
    // Each created MediaPlayer reports a 60-second length so the shadow can start it, and every
    // player is collected so the test can count plays.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    val players = ArrayList<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    val alarm = occurrence("screen", 30).put("sound", "BELL").put("memberName", "Mom")
    fun open(playSound: Boolean) = Robolectric.buildActivity(
      IntakeAlarmActivity::class.java,
      Intent(app, IntakeAlarmActivity::class.java).putExtra("alarm_json", alarm.toString()).putExtra("notif_id", 77).putExtra("play_sound", playSound),
    ).setup().get()

    // Without play_sound no player is created. The details line joins dose and member with a
    // middle dot and leaves out the blank meal label.
    val silent = open(false)
    assertTrue(players.isEmpty())
    assertEquals("Aspirin", silent.findViewById<TextView>(R.id.alarm_name).text.toString())
    assertEquals("1 tablet \u00b7 Mom", silent.findViewById<TextView>(R.id.alarm_details).text.toString())

    open(true)
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

    val buttons = mapOf(
      R.id.btn_taken to MedilyAlarmScheduler.ACTION_MARK_TAKEN,
      R.id.btn_snooze_15 to MedilyAlarmScheduler.ACTION_SNOOZE_15,
      R.id.btn_snooze_30 to MedilyAlarmScheduler.ACTION_SNOOZE_30,
      R.id.btn_snooze_60 to MedilyAlarmScheduler.ACTION_SNOOZE_60,
      R.id.btn_dismiss to MedilyAlarmScheduler.ACTION_DISMISS,
    )
    // Each button gets a fresh screen. After a click the screen must be finishing, and the last
    // broadcast must carry that button's action plus the notif_id and alarm JSON the screen opened
    // with.
    for ((id, action) in buttons) {
      val screen = open(false)
      screen.findViewById<Button>(id).performClick()
      assertTrue(screen.isFinishing)
      val sent = shadowOf(app as android.app.Application).broadcastIntents.last()
      assertEquals(action, sent.action)
      assertEquals(77, sent.getIntExtra("notif_id", 0))
      assertEquals(alarm.toString(), sent.getStringExtra("alarm_json"))
    }
    // The button label comes from the localized context, and this run expects the English text.
    assertEquals("Snooze 60 min", open(false).findViewById<Button>(R.id.btn_snooze_60).text.toString())
  }

  @Test
  fun alarmScreenShowsTheLastAlarmDeliveredAndMasksItWhenAsked() {
    val first = occurrence("first", 30)
    val second = occurrence("second", 30).put("medicationName", "Ibuprofen").put("privacyMasked", true).put("isRepeat", true)
    fun intent(alarm: JSONObject, notifId: Int) =
      Intent(app, IntakeAlarmActivity::class.java).putExtra("alarm_json", alarm.toString()).putExtra("notif_id", notifId)
    // newIntent delivers the second alarm to the running screen, so everything shown and
    // everything the Taken button sends must come from the second alarm.
    val controller = Robolectric.buildActivity(IntakeAlarmActivity::class.java, intent(first, 1)).setup()
    controller.newIntent(intent(second, 2))
    val screen = controller.get()

    // The second alarm is masked and a repeat. Its name becomes the repeat title, the time line is
    // blank, and the details hold the masked text with the scheduled time.
    assertEquals("Repeat reminder", screen.findViewById<TextView>(R.id.alarm_name).text.toString())
    val shown = listOf(R.id.alarm_name, R.id.alarm_time, R.id.alarm_details).joinToString { screen.findViewById<TextView>(it).text }
    assertEquals("Repeat reminder, , Scheduled reminder at ${second.getString("scheduledTime")}", shown)
    screen.findViewById<Button>(R.id.btn_taken).performClick()
    val sent = shadowOf(app as android.app.Application).broadcastIntents.last()
    assertEquals(2, sent.getIntExtra("notif_id", 0))
    assertEquals(second.toString(), sent.getStringExtra("alarm_json"))
  }
}
