/*
 * Tests the native alarm scheduler under Robolectric by checking what scheduleAll and
 * recomputeAndReplenishAlarms leave in the alarm store and in the shadow AlarmManager. One-off
 * occurrences go straight to scheduleAll. Recurring templates are first saved to the store and
 * then expanded by recomputeAndReplenishAlarms, so the save must come first. Expected dates are
 * built from the device clock, so the assertions follow whatever day the test runs on.
 */
package ru.dornerel.medily.alarm

import android.app.AlarmManager
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedilyAlarmSchedulerTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  /**
   * A getter rather than a stored value, so each read returns the alarms armed up to that moment.
   */
  private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
  /**
   * Locale.US keeps the digits ASCII so the formatted dates compare equal to the ISO day and HH:mm
   * strings the scheduler stores.
   */
  private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
  private val minute = SimpleDateFormat("HH:mm", Locale.US)

  /**
   * The smallest occurrence the scheduler accepts here: a slot id and an absolute trigger time in
   * epoch milliseconds.
   */
  private fun at(millis: Long, slot: String) = JSONObject().put("slotId", slot).put("triggerAtMillis", millis)

  private fun stored(): List<JSONObject> = MedilyAlarmStore.loadScheduledAlarms(ctx).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

  /**
   * Offset 0 is today and 1 is tomorrow; Calendar.add rolls over month and year ends.
   */
  private fun isoDay(offset: Int): String = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

  @Test
  fun scheduleAllKeepsSnoozesSkipsActedAndArmsNearPastAtOnce() {
    val now = System.currentTimeMillis()
    // Seeds the store with a snoozed entry and a plain entry before scheduling, to see which of
    // them survive a new scheduleAll.
    MedilyAlarmStore.saveScheduledAlarms(
      ctx,
      JSONArray()
        .put(at(now + 600_000, "snoozed").put("isSnooze", true).put("requestCode", 4242))
        .put(at(now + 700_000, "old_plain")),
    )
    // Records a TAKE for slot "taken", so that occurrence counts as acted on and is skipped below.
    IntakeAlarmReceiver.recordAndEmitAction(ctx, JSONObject().put("slotId", "taken"), "TAKE", 0, null)

    val js = JSONArray()
      .put(at(now + 900_000, "taken"))
      .put(at(now - 3_000, "just_past"))
      .put(at(now - 6_000, "too_old"))
    // "taken" is acted on and "too_old", 6 s in the past, is dropped, while "just_past", 3 s in
    // the past, is kept. Together with the carried-over snooze that makes 2. The stored
    // "old_plain" entry is not kept.
    assertEquals(2, MedilyAlarmScheduler.scheduleAll(ctx, js.toString()))

    // Kept entries are stored by trigger time: just_past (now − 3 s) comes before snoozed (now +
    // 10 min).
    assertEquals(listOf("just_past", "snoozed"), stored().map { it.getString("slotId") })
    // The near-past occurrence is not armed at its past time. It fires between 1.5 s and 5 s after
    // the test's now.
    val earliest = alarms.minOf { it.triggerAtTime }
    assertTrue(earliest >= now + 1_500 && earliest < now + 5_000)
    assertEquals(2, alarms.size)
  }

  @Test
  fun scheduleAllCapsAt160AndStoresTheHorizon() {
    val now = System.currentTimeMillis()
    val many = JSONArray()
    // 170 occurrences one minute apart, added latest first, so the cap has to keep the earliest by
    // time rather than the first 160 in input order.
    for (i in 170 downTo 1) many.put(at(now + i * 60_000L, "s$i"))
    assertEquals(160, MedilyAlarmScheduler.scheduleAll(ctx, many.toString()))
    // The 160th minute, now + 9,600,000 ms, is both the last stored trigger and the saved
    // planned-through horizon.
    val last = now + 160 * 60_000L
    assertEquals(last, stored().last().getLong("triggerAtMillis"))
    assertEquals(last, MedilyAlarmStore.loadJsPlannedThroughMillis(ctx))

    // With a single occurrence 2 minutes ahead, the horizon is about a week (7 × 86,400,000 =
    // 604,800,000 ms) from now, with ±5 s allowed for elapsed time.
    MedilyAlarmScheduler.scheduleAll(ctx, JSONArray().put(at(now + 120_000, "one")).toString())
    val week = MedilyAlarmStore.loadJsPlannedThroughMillis(ctx) - now
    assertTrue(week in 7 * 86_400_000L - 5_000..7 * 86_400_000L + 5_000)

    val seamTrigger = now + 3_600_000L
    // The third argument is a horizon just below the trigger. The wall-clock horizon then records
    // the trigger's own day and minute, followed by "|1".
    MedilyAlarmScheduler.scheduleAll(ctx, JSONArray().put(at(seamTrigger, "seam")).toString(), seamTrigger - 1)
    assertEquals("${day.format(Date(seamTrigger))}|${minute.format(Date(seamTrigger))}|1", MedilyAlarmStore.loadJsPlannedThroughWall(ctx))
  }

  /**
   * Results are grouped by medicationId, and each group keeps the stored order.
   */
  private fun expand(vararg templates: JSONObject): Map<String, List<JSONObject>> {
    MedilyAlarmStore.saveRecurringTemplates(ctx, JSONArray(templates.toList()))
    MedilyAlarmScheduler.recomputeAndReplenishAlarms(ctx)
    return stored().groupBy { it.getString("medicationId") }
  }

  /**
   * Each template starts tomorrow, with one entry per daily time. There is no end date unless the
   * caller adds one.
   */
  private fun times(tpl: String, vararg t: String) =
    JSONObject().put("medicationId", tpl).put("medicationName", tpl).put("startDateIso", isoDay(1))
      .put("times", JSONArray(t.map { JSONObject().put("time", it) }))

  @Test
  fun templatesExpandByTheirScheduleKind() {
    // Converts Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. Monday: (2+5)%7+1 = 1.
    // Sunday: (1+5)%7+1 = 7.
    val tomorrowWeekday = (Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    val out = expand(
      times("daily", "09:00").put("daysOfWeek", JSONArray().put(tomorrowWeekday)),
      times("every3", "09:00").put("scheduleKind", "EVERY_N_DAYS").put("everyNDays", 3),
      JSONObject().put("medicationId", "hourly").put("scheduleKind", "every_n_hours").put("intervalHours", 8)
        .put("startTime", "08:00").put("startDateIso", isoDay(1)).put("endDateIso", isoDay(2)),
      times("course", "09:00").put("scheduleKind", "COURSE").put("takeDays", 2).put("pauseDays", 1).put("repeatCount", 2),
    )
    fun days(med: String) = out.getValue(med).map { it.getString("dateIso") }

    // Limiting the days to tomorrow's weekday gives a single date inside the expansion window.
    assertEquals(listOf(isoDay(1)), days("daily"))
    // Every third day from tomorrow gives days 1, 4 and 7. Day 10 falls outside the window.
    assertEquals(listOf(isoDay(1), isoDay(4), isoDay(7)), days("every3"))
    // Every 8 h from 08:00 tomorrow through day 2 gives five times across midnight. The lowercase
    // kind is accepted.
    assertEquals(
      listOf("${isoDay(1)} 08:00", "${isoDay(1)} 16:00", "${isoDay(2)} 00:00", "${isoDay(2)} 08:00", "${isoDay(2)} 16:00"),
      out.getValue("hourly").map { it.getString("dateIso") + " " + it.getString("scheduledTime") },
    )
    // Two take days and one pause day, done twice: days 1–2, pause on day 3, days 4–5, then the
    // course stops.
    assertEquals(listOf(isoDay(1), isoDay(2), isoDay(4), isoDay(5)), days("course"))
  }

  @Test
  fun quietHoursSilenceAndOffsetsPlacePreRemindersAndRepeats() {
    val out = expand(
      times("quiet", "23:30", "12:00").put("quietHoursEnabled", true).put("endDateIso", isoDay(1)),
      times("offsets", "12:00").put("endDateIso", isoDay(1))
        .put("preReminderMinutes", 15).put("repeatDelayMinutes", 10).put("repeatAlertsCount", 5),
      times("advance", "12:00").put("endDateIso", isoDay(1)).put("advanceMinutes", 5),
    )
    // The 23:30 time under quiet hours becomes SILENT, while 12:00 gets SOFT_CHIME even though the
    // template sets no sound.
    val quiet = out.getValue("quiet").associateBy { it.getString("scheduledTime") }
    assertEquals("SILENT", quiet.getValue("23:30").getString("sound"))
    assertEquals(true, quiet.getValue("23:30").getBoolean("isSilent"))
    assertEquals("SOFT_CHIME", quiet.getValue("12:00").getString("sound"))

    val offsets = out.getValue("offsets").associate { it.getString("alarmKind") to it.getLong("triggerAtMillis") }
    val primary = offsets.getValue("primary")
    // Offsets in minutes from the primary alarm: the pre-reminder is at −15, and the repeats are
    // at +10 and +20. Only two repeats are stored, although the count asks for 5.
    assertEquals(
      mapOf("pre" to -15L, "primary" to 0L, "repeat_1" to 10L, "repeat_2" to 20L),
      offsets.mapValues { (it.value - primary) / 60_000L },
    )
    val pre = out.getValue("offsets").first { it.getString("alarmKind") == "pre" }
    // The pre-reminder's name is prefixed with its lead time, and it shows no full-screen banner.
    assertEquals("In 15 min: offsets", pre.getString("medicationName"))
    assertEquals(false, pre.getBoolean("showFullScreenBanner"))
    // advanceMinutes moves the single 12:00 alarm 5 minutes earlier than the primary 12:00 alarm
    // of the offsets template.
    assertEquals(primary - 5 * 60_000L, out.getValue("advance").single().getLong("triggerAtMillis"))
  }

  @Test
  fun actedOccurrencesAndThePlannedHorizonAreNotExpandedAgain() {
    // Marks tomorrow's 09:00 occurrence as taken, using a slot id built from the medication id,
    // date and time.
    IntakeAlarmReceiver.recordAndEmitAction(
      ctx, JSONObject().put("slotId", "med_${isoDay(1)}_09:00").put("medicationId", "med")
        .put("dateIso", isoDay(1)).put("scheduledTime", "09:00"), "TAKE", 0, null,
    )
    MedilyAlarmStore.saveJsPlannedThroughWall(ctx, "${isoDay(2)}|09:00|0")
    val out = expand(times("med", "09:00").put("endDateIso", isoDay(3)))
    // Day 1 is skipped as acted on, and day 2 at 09:00 is skipped as already planned, because the
    // horizon includes its own minute. Only day 3 is left.
    assertEquals(listOf(isoDay(3)), out.getValue("med").map { it.getString("dateIso") })
  }
}
