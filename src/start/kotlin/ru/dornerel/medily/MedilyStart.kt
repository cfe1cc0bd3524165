/*
 * Runs one start-up pass under Robolectric. It builds MainActivity and subscribes to four
 * native-to-JavaScript event names, queuing each event as its name plus payload. It then calls the
 * alarm module's getCapabilities and scheduleAlarms with two occurrences, waiting at most ten
 * seconds for each result. Last, it fires the alarm that AlarmManager's shadow reports next and
 * prints the first event that reaches JavaScript.
 */
package ru.dornerel.medily

import android.app.AlarmManager
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android and React Native do, with Robolectric as the Android host, then
 * plays JavaScript's part briefly. An example run by the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class MedilyStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val react = activity.reactContext
    // A blocking queue lets the last step wait up to ten seconds for an event instead of checking
    // once and missing a late one.
    val events = LinkedBlockingQueue<String>()
    for (name in listOf("MedilyIntakeDue", "MedilyIntakeAction", "MedilyRuStorePushToken", "MedilyRuStoreUpdatePush")) {
      react.addEventListener(name) { events.add("$name $it") }
    }
    println("MainActivity started; native modules: " +
      listOf("MedilyAlarm", "MedilyPasskey", "MedilyRuStorePush").filter { react.getNativeModule(it) != null })

    println("MedilyAlarm.getCapabilities -> " + react.invoke("MedilyAlarm", "getCapabilities").get(10, TimeUnit.SECONDS))

    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val time = SimpleDateFormat("HH:mm", Locale.US)
    val alarms = JSONArray()
    // The occurrences are 2 and 30 minutes from now, so the alarm reported next should be the
    // 2-minute one. The date and time are formatted in the device's default zone.
    for ((i, minutes) in listOf(2, 30).withIndex()) {
      val at = Date(System.currentTimeMillis() + minutes * 60_000L)
      alarms.put(
        JSONObject()
          .put("slotId", "start_demo_$i").put("medicationId", "med_demo").put("medicationName", "Vitamin D")
          .put("doseLabel", "1 tablet").put("dateIso", day.format(at)).put("scheduledTime", time.format(at)),
      )
    }
    println("MedilyAlarm.scheduleAlarms(2 alarms) -> " +
      react.invoke("MedilyAlarm", "scheduleAlarms", alarms.toString()).get(10, TimeUnit.SECONDS))

    val next = shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    println("Next alarm held by AlarmManager: " + (next?.let { Date(it.triggerAtTime) } ?: "none"))

    if (next != null) {
      println("Firing it as AlarmManager would...")
      // send() runs the alarm's PendingIntent directly. Idling the main looper afterwards delivers
      // the broadcast it carries before the queue is polled.
      next.operation!!.send()
      shadowOf(Looper.getMainLooper()).idle()
      events.poll(10, TimeUnit.SECONDS)?.let { println("Event to JavaScript: $it") }
    }
    activity.finish()
  }
}
