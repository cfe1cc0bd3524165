/*
 * Plans, arms, cancels and displays medication intake alarms, keeping a JSON list of armed alarms
 * in MedilyAlarmStore as the record of what is pending with AlarmManager. Alarms come either as
 * explicit occurrences from the JS side through scheduleAll, or are expanded natively from stored
 * recurring templates by recomputeAndReplenishAlarms beyond the point the JS side planned through.
 * Both paths cancel the previously armed PendingIntents, drop duplicates, sort by trigger time,
 * arm at most MAX_PENDING_ALARMS and rewrite the store. Request codes and notification ids are
 * derived from hashes of slot and occurrence keys, so cancellation and dismissal rebuild the same
 * ids instead of keeping handles. Methods that read and rewrite the store hold schedulerLock, and
 * postIntakeNotification builds the notification whose buttons route back to IntakeAlarmReceiver.
 */
package ru.dornerel.medily.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import ru.dornerel.medily.MainActivity
import ru.dornerel.medily.R

/**
 * Holds no state of its own apart from schedulerLock; every call reloads alarms, templates and
 * acted keys from MedilyAlarmStore and writes the result back.
 */
object MedilyAlarmScheduler {

    /**
     * Cap on alarms armed at once; both scheduling paths sort by trigger time and keep only the
     * earliest this many, and the rest are neither armed nor persisted in that pass.
     */
    private const val MAX_PENDING_ALARMS = 160

    /**
     * Serializes every read-modify-write of the stored alarm list. JVM monitors are reentrant, so
     * scheduleQuickSnooze can call cancelAlarmsForSlot, which locks again, without deadlocking.
     */
    private val schedulerLock = Any()

    /**
     * Key used to drop duplicate alarms within one scheduling pass. With medication id, date and
     * time present it has the same medId|date|time|kind shape as the occurrence key in
     * addOccurrence, so a stored alarm and a template-generated one for the same occurrence
     * collapse to one entry. Without alarmKind, isRepeat chooses repeat_1 or primary; with any of
     * the three fields blank the request code from notifIdFor is used instead, giving keys like
     * req|51234.
     */
    private fun alarmDedupeKey(alarm: JSONObject): String {
        val medId = alarm.optString("medicationId", "")
        val dateIso = alarm.optString("dateIso", "")
        val time = alarm.optString("scheduledTime", "")
        val kind = alarm.optString("alarmKind", if (alarm.optBoolean("isRepeat", false)) "repeat_1" else "primary")

        return if (!medId.isNullOrBlank() && !dateIso.isNullOrBlank() && !time.isNullOrBlank()) {
            "$medId|$dateIso|$time|$kind"
        } else {
            "req|${notifIdFor(alarm)}"
        }
    }

    /**
     * Number of local days expanded from templates: the loop runs dayOff 0 through 7, that is
     * today and the seven following days, each starting at local midnight.
     */
    private const val ROLLING_HORIZON_DAYS = 8

    /**
     * Intent actions for the alarm receiver and notification buttons.
     */
    const val ACTION_FIRE_INTAKE_ALARM = "ru.dornerel.medily.ACTION_FIRE_INTAKE_ALARM"
    const val ACTION_MARK_TAKEN = "ru.dornerel.medily.ACTION_MARK_TAKEN"
    const val ACTION_SNOOZE_15 = "ru.dornerel.medily.ACTION_SNOOZE_15"
    const val ACTION_SNOOZE_30 = "ru.dornerel.medily.ACTION_SNOOZE_30"
    const val ACTION_SNOOZE_60 = "ru.dornerel.medily.ACTION_SNOOZE_60"
    const val ACTION_DISMISS = "ru.dornerel.medily.ACTION_DISMISS"

    /**
     * Lookup keys for Intent dispatching.
     */
    const val EXTRA_ALARM_JSON = "alarm_json"
    /**
     * Fire intents put the request code from notifIdFor here, while notification buttons and
     * activity intents put the display id, so the receiver always gets the id it should act on.
     */
    const val EXTRA_NOTIF_ID = "notif_id"
    /**
     * False on the tap intent and true on the direct activity launch in postIntakeNotification,
     * where the notification itself is posted on a silent channel.
     */
    const val EXTRA_PLAY_SOUND = "play_sound"

    /**
     * Java Calendar.DAY_OF_WEEK (1=Sunday..7=Saturday) -> ISO 1=Monday..7=Sunday.
     */
    private fun calendarDayToIsoWeekday(calDow: Int): Int = when (calDow) {
        // Example: Calendar.SUNDAY (1) maps to 7 and Calendar.MONDAY (2) to 1; the result is
        // compared with the daysOfWeek entries of DAILY templates. A value outside the Calendar
        // constants falls back to Monday.
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        Calendar.SUNDAY -> 7
        else -> 1
    }

    /**
     * Returns true if the app may post full-screen intent notifications.
     */
    fun canUseFullScreenIntent(context: Context): Boolean {
        // Before Android 14 (API 34) there is no runtime check for full-screen intents, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            return nm.canUseFullScreenIntent()
        }
        return true
    }

    /**
     * Returns true if the app may schedule exact alarms.
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // The exact-alarm permission exists from Android 12 (API 31); earlier releases allow exact
        // alarms, so true is returned. armExactAlarm calls this to choose between setAlarmClock
        // and an inexact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return am.canScheduleExactAlarms()
        }
        return true
    }

    /**
     * Calculates a stable integer requestCode matching the Android alarm PendingIntent keys. */
    fun notifIdFor(alarm: JSONObject): Int {
        // A non-zero stored requestCode always wins, so alarms built by addOccurrence or
        // scheduleQuickSnooze keep the code they were armed with. Otherwise the slotId hash is
        // masked to 30 bits and offset by 1000, giving 1000..1073742823; a hash of -1, for
        // example, yields 1073741823 + 1000. A missing slotId hashes the default literal rather
        // than failing.
        val stored = alarm.optInt("requestCode", 0)
        if (stored != 0) return stored
        return (alarm.optString("slotId", "medily").hashCode() and 0x3FFFFFFF) + 1000
    }

    /**
     * Maps an occurrence slot to its unique system notification display ID. */
    fun displayNotifIdFor(alarm: JSONObject): Int {
        // Unlike notifIdFor this ignores requestCode and trims slotId, so all alarms of one slot
        // (pre, primary, repeats, snooze) share one notification id and a new one replaces the
        // previous notification instead of stacking. The formula is the same as
        // displayNotifIdForSlotId.
        val slotId = alarm.optString("slotId", "")
        return if (slotId.trim().isNotEmpty()) {
            (slotId.trim().hashCode() and 0x3FFFFFFF) + 1000
        } else {
            notifIdFor(alarm)
        }
    }

    /**
     * Display notification ID for a slot ID; 0 when the slot ID is blank.
     */
    fun displayNotifIdForSlotId(slotId: String): Int {
        // 0 marks a blank slot id; the hash formula never returns it because its smallest result
        // is 1000, and dismissNotification ignores id 0.
        val trimmed = slotId.trim()
        if (trimmed.isEmpty()) return 0
        return (trimmed.hashCode() and 0x3FFFFFFF) + 1000
    }

    /**
     * Builds the AlarmManager PendingIntent that fires the intake alarm.
     */
    private fun buildFirePendingIntent(context: Context, notifId: Int, alarmJson: String): PendingIntent {
        // The Intent carries the full alarm JSON, so the receiver needs no store lookup.
        // PendingIntent identity is the request code plus action and component, not the extras, so
        // rebuilding this with the same notifId returns a handle that AlarmManager.cancel matches,
        // and FLAG_UPDATE_CURRENT swaps in the new extras.
        val intent = Intent(context, IntakeAlarmReceiver::class.java).apply {
            action = ACTION_FIRE_INTAKE_ALARM
            putExtra(EXTRA_ALARM_JSON, alarmJson)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        return PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Title and text shown instead of the medication details when privacy masking is on, by the
    // notification and by the alarm screen.
    fun maskedTitleAndText(localCtx: Context, isCare: Boolean, isRepeat: Boolean, scheduledTime: String): Pair<String, String> {
        val maskedTitle = when {
            isCare -> localCtx.getString(R.string.notif_masked_title_care)
            isRepeat -> localCtx.getString(R.string.notif_masked_title_repeat)
            else -> localCtx.getString(R.string.notif_masked_title)
        }
        // The masked text includes the scheduled time when known; it is also the visible text when
        // there are no dose, meal or member details.
        val maskedText = if (scheduledTime.isNotBlank()) {
            localCtx.getString(R.string.notif_masked_text_time, scheduledTime)
        } else {
            localCtx.getString(R.string.notif_masked_text)
        }
        return maskedTitle to maskedText
    }

    /**
     * Builds a notification action button intent (Mark taken, Snooze)
     * handled by IntakeAlarmReceiver.
     */
    private fun buildActionPendingIntent(context: Context, action: String, requestCode: Int, alarmJson: String, notifId: Int): PendingIntent {
        // Each button gets its own request code from the caller while EXTRA_NOTIF_ID stays the
        // shared display id, so the buttons of one notification don't overwrite each other's
        // extras yet all act on the same notification.
        val intent = Intent(context, IntakeAlarmReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_ALARM_JSON, alarmJson)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Converts a local date and HH:mm time, shifted by offsetMinutes, into epoch millis.
     */
    private fun computeLocalWallClockMillis(dateIso: String, hhmm: String, offsetMinutes: Int): Long? {
        // Returns null for malformed or out-of-range parts; addOccurrence then skips the
        // occurrence and resolveLocalTriggerMillis falls back to stored millis. Only the first two
        // time parts are read, so HH:mm:ss is accepted with the seconds ignored.
        val d = dateIso.split("-")
        val t = hhmm.split(":")
        if (d.size != 3 || t.size < 2) return null
        val year = d[0].toIntOrNull() ?: return null
        val month = d[1].toIntOrNull() ?: return null
        val day = d[2].toIntOrNull() ?: return null
        val hour = t[0].toIntOrNull() ?: return null
        val minute = t[1].toIntOrNull() ?: return null
        // Range checks reject values such as month 13, hour 24 or minute 60 before they reach
        // Calendar.
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return null

        // Starts from the current instant in the default time zone and overwrites every field down
        // to milliseconds, so the result is that wall-clock minute in the device's current zone.
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // The offset is added after the wall time is set, so it can cross midnight: 00:05 with
        // offset -15 gives 23:50 on the previous day.
        if (offsetMinutes != 0) {
            cal.add(Calendar.MINUTE, offsetMinutes)
        }
        return cal.timeInMillis
    }

    /**
     * Stores the recurring templates and schedules the replenish worker while any exist
     * (cancels it otherwise). Returns the number of templates.
     */
    fun saveRecurringTemplatesAndEnsureWorker(context: Context, templatesJson: String): Int = synchronized(schedulerLock) {
        // Malformed JSON is treated as an empty list, which saves no templates and cancels the
        // worker instead of throwing.
        val templates = try {
            JSONArray(templatesJson)
        } catch (_: Throwable) {
            JSONArray()
        }
        MedilyAlarmStore.saveRecurringTemplates(context, templates)
        // The worker is kept only while templates exist, since recomputeAndReplenishAlarms has
        // nothing to expand without them.
        if (templates.length() > 0) {
            MedilyAlarmReplenishWorker.ensureScheduled(context)
        } else {
            MedilyAlarmReplenishWorker.cancel(context)
        }
        templates.length()
    }

    /**
     * Resolves the (time, dose label) slots of a template on the given date.
     */
    private fun resolveTemplateSlotsForDate(tpl: JSONObject, dateIso: String): List<Pair<String, String>> {
        // Kind is case-insensitive and defaults to DAILY; EVERY_N_HOURS derives its times from an
        // anchor, every other kind reads explicit times.
        val kind = tpl.optString("scheduleKind", "DAILY").uppercase(Locale.US)
        val defaultLabel = tpl.optString("doseLabel", "")

        if (kind == "EVERY_N_HOURS") {
            // Interval clamped to 1..24 hours. A missing start date makes the requested day the
            // anchor day, and unparseable dates also count as day 0.
            val n = tpl.optInt("intervalHours", 8).coerceIn(1, 24)
            val starts = tpl.optString("startDateIso", dateIso).trim()
            val anchorTime = tpl.optString("startTime", "08:00").trim()
            
            val days = daysBetweenIso(starts, dateIso) ?: 0
            // Dates before the start date produce no slots.
            if (days < 0) return emptyList()
            
            val parts = anchorTime.split(":")
            // Each anchor part falls back separately: hour to 8, minute to 0.
            val ah = parts.getOrNull(0)?.toIntOrNull() ?: 8
            val am = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val anchorMinutes = ah * 60 + am
            
            // Slot boundaries in minutes from the start of the template's start day.
            val startDayAbsMinutes = days * 1440
            val endDayAbsMinutes = startDayAbsMinutes + 1440 // End of the calendar `dateIso` day (exclusive)
            val stepSize = n * 60
            
            // Fast-forward directly to the first slot on or after start of current day.
            val firstSlotAtOrAfterStart = if (startDayAbsMinutes > anchorMinutes) {
                // Rounds up to the next step after the anchor. Example: anchor 08:00 (480),
                // interval 8 h (480), target one day after start: startDay is 1440, so 480 + ((960
                // + 479) / 480) * 480 = 1440, and the loop emits 00:00, 08:00 and 16:00. On the
                // start day itself slots begin at the anchor: 08:00 and 16:00.
                anchorMinutes + ((startDayAbsMinutes - anchorMinutes + stepSize - 1) / stepSize) * stepSize
            } else {
                anchorMinutes // Anchor is on/after current day.
            }
            
            val slotsToday = mutableListOf<Pair<String, String>>()
            // Step through the day's slots from the first one found above.
            var m = firstSlotAtOrAfterStart
            // Slots are emitted relative to the target day's midnight as zero-padded HH:mm, all
            // carrying the template's default dose label.
            while (m < endDayAbsMinutes) {
                if (m >= startDayAbsMinutes) {
                    val rel = m - startDayAbsMinutes
                    val hh = rel / 60
                    val mm = rel % 60
                    slotsToday.add(String.format(Locale.US, "%02d:%02d", hh, mm) to defaultLabel)
                }
                m += stepSize
            }
            return slotsToday
        }

        // DAILY, EVERY_N_DAYS or COURSE: explicit times
        val timesArr = tpl.optJSONArray("times")
        // Entries that are not objects or whose time is shorter than four characters are skipped,
        // and a per-time doseLabel overrides the template default. Times are not validated further
        // here; one that cannot be parsed is dropped later when computeLocalWallClockMillis
        // returns null.
        if (timesArr != null) {
            val list = mutableListOf<Pair<String, String>>()
            for (j in 0 until timesArr.length()) {
                val slotObj = timesArr.optJSONObject(j) ?: continue
                val tStr = slotObj.optString("time", "").trim()
                if (tStr.length >= 4) {
                    val doseLbl = slotObj.optString("doseLabel", defaultLabel)
                    list.add(tStr to doseLbl)
                }
            }
            return list
        }
        // Without a times array these kinds produce no slots.
        return emptyList()
    }

    /**
     * Computes days between two ISO YYYY-MM-DD dates.
     */
    private fun daysBetweenIso(startIso: String, targetIso: String): Int? {
        // Both dates are pinned to 12:00 local time and the difference is rounded, so a day of 23
        // or 25 hours across a daylight-saving change still counts as one day. Returns null for
        // malformed input and a negative count when the target precedes the start.
        val s = startIso.split("-")
        val t = targetIso.split("-")
        if (s.size != 3 || t.size != 3) return null
        val cal1 = Calendar.getInstance().apply {
            set(
                s[0].toIntOrNull() ?: return null,
                (s[1].toIntOrNull() ?: return null) - 1,
                s[2].toIntOrNull() ?: return null,
                12, 0, 0
            )
            set(Calendar.MILLISECOND, 0)
        }
        val cal2 = Calendar.getInstance().apply {
            set(
                t[0].toIntOrNull() ?: return null,
                (t[1].toIntOrNull() ?: return null) - 1,
                t[2].toIntOrNull() ?: return null,
                12, 0, 0
            )
            set(Calendar.MILLISECOND, 0)
        }
        val diff = cal2.timeInMillis - cal1.timeInMillis
        return Math.rint(diff.toDouble() / (24.0 * 60.0 * 60.0 * 1000.0)).toInt()
    }

    /**
     * Checks whether a date matches the rules of a template (DAILY/EVERY_N_DAYS/EVERY_N_HOURS/COURSE).
     */
    private fun isTemplateDueOnDate(tpl: JSONObject, dateIso: String, isoWeekday: Int): Boolean {
        // A bound applies only when it is exactly ten characters; then plain string comparison
        // works because zero-padded yyyy-MM-dd sorts in date order. Both bounds are inclusive.
        val startDateIso = tpl.optString("startDateIso", "").trim()
        val endDateIso = tpl.optString("endDateIso", "").trim()

        if (startDateIso.length == 10 && dateIso < startDateIso) return false
        if (endDateIso.length == 10 && dateIso > endDateIso) return false

        val kind = tpl.optString("scheduleKind", "DAILY").uppercase(Locale.US)
        when (kind) {
            "EVERY_N_DAYS" -> {
                // Counts from the start date: with N = 3 the start day and every third day after
                // it are due. A missing or malformed start date makes no day due.
                val everyNDays = tpl.optInt("everyNDays", 2).coerceAtLeast(1)
                val days = daysBetweenIso(startDateIso, dateIso) ?: return false
                return days >= 0 && days % everyNDays == 0
            }
            "DAILY" -> {
                // An empty or missing weekday list means every day; otherwise entries are ISO
                // weekday numbers (1 = Monday), and non-integer entries read as -1 and never
                // match.
                val daysArray = tpl.optJSONArray("daysOfWeek")
                if (daysArray == null || daysArray.length() == 0) {
                    return true
                }
                for (k in 0 until daysArray.length()) {
                    if (daysArray.optInt(k, -1) == isoWeekday) {
                        return true
                    }
                }
                return false
            }
            "COURSE" -> {
                // Alternates takeDays due days with pauseDays off days. Example: take 5, pause 2
                // gives a 7-day cycle; day 12 is in cycle 1 at position 5, so not due. With
                // repeatCount 2, day 14 starts cycle 2 and nothing from then on is due;
                // repeatCount 0 or less repeats without end.
                val takeDays = tpl.optInt("takeDays", 7).coerceAtLeast(1)
                val pauseDays = tpl.optInt("pauseDays", 0).coerceAtLeast(0)
                val repeatCount = tpl.optInt("repeatCount", 0)

                val days = daysBetweenIso(startDateIso, dateIso) ?: return false
                if (days < 0) return false

                val cycleLen = takeDays + pauseDays
                val cycleIndex = days / cycleLen
                if (repeatCount > 0 && cycleIndex >= repeatCount) {
                    return false
                }

                val dayInCycle = days % cycleLen
                return dayInCycle < takeDays
            }
            "EVERY_N_HOURS" -> {
                // Due on every day inside the bounds; the per-day times come from
                // resolveTemplateSlotsForDate.
                return true
            }
        }
        // Any other kind is never due.
        return false
    }

    /**
     * Checks whether a daytime clock string falls into a recurring quiet hour window.
     */
    private fun isTimeInQuietHours(hhmm: String, startMin: Int, endMin: Int): Boolean {
        // Unparseable hour or minute parts count as 0, so such a time is judged as midnight; a
        // string without a colon is never quiet.
        val parts = hhmm.split(":")
        if (parts.size < 2) return false
        val h = parts[0].toIntOrNull() ?: 0
        val m = parts[1].toIntOrNull() ?: 0
        val mins = h * 60 + m

        // Equal start and end mean an empty window. Example with the template defaults 22:00 to
        // 08:00 (1320 and 480): 23:30 (1410) and 07:59 (479) are quiet, 08:00 (480) is not.
        if (startMin == endMin) return false
        return if (startMin < endMin) {
            // Day window: from startMin up to (not including) endMin.
            mins >= startMin && mins < endMin
        } else {
            // Overnight window. Quiet hours begin later today and carry over into tomorrow.
            mins >= startMin || mins < endMin
        }
    }

    /**
     * Helper to append occurrences to the queue with overlap rules and metadata.
     */
    private fun addOccurrence(
        dateIso: String, scheduledTime: String, nowMillis: Long, planThroughMillis: Long,
        medId: String, seen: HashSet<String>, out: MutableList<JSONObject>,
        slotId: String, context: Context, preReminderMinutes: Int, medName: String, doseLabel: String, template: JSONObject,
        sound: String, isSilent: Boolean, alarmKind: String, offsetMinutes: Int,
        isRepeat: Boolean
    ) {
        // Invalid date or time drops the occurrence without any error.
        val triggerAtMillis = computeLocalWallClockMillis(dateIso, scheduledTime, offsetMinutes) ?: return
        // Occurrences less than two seconds ahead are skipped, so nothing is armed for an instant
        // already past by the time AlarmManager receives it.
        if (triggerAtMillis <= nowMillis + 2000L) return
        // Occurrences at or before the JS-planned horizon are already covered by the JS schedule.
        if (planThroughMillis > 0L && triggerAtMillis <= planThroughMillis) return

        // seen is shared with the stored alarms in recomputeAndReplenishAlarms, whose dedupe key
        // has the same shape, so an occurrence already in the store is not added a second time.
        val occKey = "$medId|$dateIso|$scheduledTime|$alarmKind"
        if (!seen.add(occKey)) return

        val requestCodeBase = occKey.hashCode()
        // Absolute hash masked to 30 bits, folded below 900000000 and offset by 10000, giving
        // 10000..900009999; a masked value of 950000000 becomes 50010000. abs of Int.MIN_VALUE
        // stays negative, but the mask then gives 0 and the code 10000. dismissSlotNotifications
        // rebuilds this formula for each kind.
        val reqId = (abs(requestCodeBase) and 0x3FFFFFFF) % 900000000 + 10000

        // Pre-reminders get a formatted display name containing the lead time and never a
        // full-screen banner, while rawMedicationName keeps the plain name for a later snooze.
        val isPreReminder = alarmKind == "pre"
        val alarmObj = JSONObject()
        alarmObj.put("slotId", slotId)
        alarmObj.put("medicationId", medId)
        alarmObj.put("dateIso", dateIso)
        alarmObj.put("scheduledTime", scheduledTime)
        alarmObj.put("alarmKind", alarmKind)
        alarmObj.put("offsetMinutes", offsetMinutes)
        alarmObj.put("triggerAtMillis", triggerAtMillis)
        alarmObj.put("requestCode", reqId)
        val fallbackDisplayName = if (isPreReminder) {
            context.getString(R.string.intake_prereminder_body_fmt, preReminderMinutes, medName)
        } else {
            medName
        }
        alarmObj.put("medicationName", fallbackDisplayName)
        alarmObj.put("rawMedicationName", medName)
        alarmObj.put("doseLabel", doseLabel)
        alarmObj.put("mealLabel", template.optString("mealLabel", ""))
        alarmObj.put("memberName", template.optString("memberName", ""))
        alarmObj.put("sound", sound)
        alarmObj.put("systemSoundUri", template.optString("systemSoundUri", ""))
        alarmObj.put("vibrationEnabled", template.optBoolean("vibrationEnabled", true))
        alarmObj.put("isSilent", isSilent)
        alarmObj.put("privacyMasked", template.optBoolean("privacyMasked", false))
        alarmObj.put("showFullScreenBanner", if (isPreReminder) false else template.optBoolean("showFullScreenBanner", true))
        alarmObj.put("isPreReminder", isPreReminder)
        alarmObj.put("isRepeat", isRepeat)
        out.add(alarmObj)
    }

    /**
     * Re-arms the stored alarms and expands the recurring templates over the rolling horizon
     * beyond the JS-planned range, then arms the earliest alarms up to the cap.
     */
    fun recomputeAndReplenishAlarms(context: Context): Int = synchronized(schedulerLock) {
        // Called by rescheduleStoredAlarmsAfterBoot; it reads only what scheduleAll and
        // saveRecurringTemplatesAndEnsureWorker stored and takes no new JS input.
        val now = System.currentTimeMillis()
        // Acted keys are checked in both forms used below: the slotId form and the medId|date|time
        // origin form.
        val actedKeys = MedilyAlarmStore.getActedOccurrenceKeys(context)

        var planThroughMillis = MedilyAlarmStore.loadJsPlannedThroughMillis(context)
        val wallStamp = MedilyAlarmStore.loadJsPlannedThroughWall(context)
        // The stamp written by scheduleAll is date|HH:mm|flag. Recomputing from it ties the
        // boundary to local wall time after a time-zone change. With flag 1 the boundary is pulled
        // back one millisecond, so an occurrence at exactly that minute passes the <= check in
        // addOccurrence; the seen set still blocks a second copy when it is already stored.
        if (!wallStamp.isNullOrBlank()) {
            val parts = wallStamp.split("|")
            if (parts.size >= 2) {
                val computed = computeLocalWallClockMillis(parts[0], parts[1], 0)
                if (computed != null) {
                    val isSeamSlot = parts.getOrNull(2) == "1"
                    planThroughMillis = if (isSeamSlot) (computed - 1L).coerceAtLeast(0L) else computed
                }
            }
        }

        // Load stored alarms and recurring templates
        val storedAlarms = MedilyAlarmStore.loadScheduledAlarms(context)
        val templates = MedilyAlarmStore.loadRecurringTemplates(context)

        // Clear all pending hardware PendingIntents (ensures old calculations are fully purged)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Every previously armed alarm is cancelled before anything is re-armed. The rebuilt
        // PendingIntent matches the armed one by request code and action, and cancelling the
        // PendingIntent too keeps the stale handle from being reused.
        for (i in 0 until storedAlarms.length()) {
            val item = storedAlarms.optJSONObject(i) ?: continue
            val notifId = notifIdFor(item)
            val alarmJson = item.toString()
            val pi = buildFirePendingIntent(context, notifId, alarmJson)
            am.cancel(pi)
            pi.cancel()
        }

        val todaysAndFutureAlarms = ArrayList<JSONObject>(160)
        val seenIds = HashSet<String>(320)

        // Stored alarms are carried over unless their occurrence has been acted on or their
        // trigger is within two seconds or already past. Snoozes skip the acted check even though
        // they keep the original slot keys.
        for (i in 0 until storedAlarms.length()) {
            val item = storedAlarms.optJSONObject(i) ?: continue
            val isSnooze = item.optBoolean("isSnooze", false)
            val slotId = item.optString("slotId", "")
            val medicationId = item.optString("medicationId", "")
            // Snoozes carry originDateIso and originScheduledTime; other alarms fall back to their
            // own date and time.
            val originDateIso = item.optString("originDateIso", item.optString("dateIso", ""))
            val originScheduledTime = item.optString("originScheduledTime", item.optString("scheduledTime", ""))

            val originSlotId = if (medicationId.isNotBlank() && originDateIso.isNotBlank() && originScheduledTime.isNotBlank()) {
                "$medicationId|$originDateIso|$originScheduledTime"
            } else {
                ""
            }

            if (!isSnooze && (
                (slotId.isNotBlank() && slotId in actedKeys) ||
                (originSlotId.isNotBlank() && originSlotId in actedKeys)
            )) {
                continue
            }

            // Non-snooze triggers are recomputed from wall time, so after a time-zone change they
            // move with the local clock.
            val localTrigger = resolveLocalTriggerMillis(item)
            if (localTrigger > now + 2000L) {
                item.put("triggerAtMillis", localTrigger)
                if (seenIds.add(alarmDedupeKey(item))) {
                    todaysAndFutureAlarms.add(item)
                }
            }
        }

        // Display strings come from a localized context, and the day loop starts from today's
        // local midnight.
        if (templates.length() > 0) {
            val localCtx = MedilyLocaleHelper.localizedContext(context)
            val fallbackName = localCtx.getString(R.string.notif_default_med)
            val baseCal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val fmtIso = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            // Each day is a clone of the midnight calendar plus dayOff days, so date strings stay
            // correct across month and year ends.
            for (dayOff in 0 until ROLLING_HORIZON_DAYS) {
                val cal = (baseCal.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, dayOff)
                }
                val dateIso = fmtIso.format(cal.time)
                // ISO weekday of that local date, matched against DAILY weekday lists.
                val isoWeekday = calendarDayToIsoWeekday(cal.get(Calendar.DAY_OF_WEEK))

                for (tIdx in 0 until templates.length()) {
                    val tpl = templates.optJSONObject(tIdx) ?: continue
                    if (!isTemplateDueOnDate(tpl, dateIso, isoWeekday)) continue

                    val medId = tpl.optString("medicationId", "")
                    // Templates without a medication id are skipped, since every key built below
                    // starts with it.
                    if (medId.isBlank()) continue

                    val preRemindMins = tpl.optInt("preReminderMinutes", 0).coerceAtLeast(0)
                    val advanceMins = tpl.optInt("advanceMinutes", 0).coerceAtLeast(0)
                    val delayMins = tpl.optInt("repeatDelayMinutes", 0).coerceAtLeast(0)
                    // At most two follow-up repeats, matching the repeat_1 and repeat_2 kinds that
                    // dismissSlotNotifications cancels.
                    val repeatCount = tpl.optInt("repeatAlertsCount", 0).coerceIn(0, 2)

                    val quietEnabled = tpl.optBoolean("quietHoursEnabled", false)
                    // Default quiet window 22:00 to 08:00, in minutes since midnight.
                    val qStart = tpl.optInt("quietStartMinutes", 22 * 60)
                    val qEnd = tpl.optInt("quietEndMinutes", 8 * 60)
                    val overrideQuietHours = tpl.optBoolean("overrideQuietHours", false)
                    val forceSilent = tpl.optBoolean("isSilent", false)

                    val sound = tpl.optString("sound", "SOFT_CHIME")
                    val rawNameRaw = tpl.optString("medicationName", "")
                    // A blank name falls back to the localized default medication label.
                    val rawName = rawNameRaw.trim().ifEmpty { fallbackName }

                    val slots = resolveTemplateSlotsForDate(tpl, dateIso)
                    for ((scheduledTime, doseLabel) in slots) {
                        // doneKey doubles as the slotId of every generated alarm, so all kinds of
                        // one occurrence share a display notification; statusKey is the
                        // medId|date|time form also used for origin matching.
                        val doneKey = "${medId}_${dateIso}_$scheduledTime"
                        val statusKey = "$medId|$dateIso|$scheduledTime"
                        if (doneKey in actedKeys || statusKey in actedKeys) continue

                        // Quiet hours do not drop the alarm; they only make it silent, unless the
                        // template overrides them.
                        val inQuiet = quietEnabled && !overrideQuietHours && isTimeInQuietHours(scheduledTime, qStart, qEnd)
                        val isSilent = forceSilent || inQuiet
                        val effectiveSound = if (isSilent) "SILENT" else sound

                        // Kinds per slot: an optional pre-reminder preRemindMins early; the
                        // primary at the scheduled time, or advanceMins early when there is no
                        // pre-reminder; and repeats at repNo times delayMins after it. Example:
                        // pre 15, delay 10, two repeats for 09:00 gives 08:45, 09:00, 09:10 and
                        // 09:20.
                        if (preRemindMins > 0) {
                            addOccurrence(dateIso, scheduledTime, now, planThroughMillis, medId, seenIds, todaysAndFutureAlarms,
                                doneKey, localCtx, preRemindMins, rawName, doseLabel, tpl,
                                effectiveSound, isSilent, "pre", -preRemindMins, false)
                        }

                        addOccurrence(dateIso, scheduledTime, now, planThroughMillis, medId, seenIds, todaysAndFutureAlarms,
                            doneKey, localCtx, preRemindMins, rawName, doseLabel, tpl,
                            effectiveSound, isSilent, "primary", if (preRemindMins > 0) 0 else -advanceMins, false)

                        // Repeats need both a delay and a count; they carry isRepeat, which
                        // selects the repeat wording when the notification is masked.
                        if (delayMins > 0 && repeatCount > 0) {
                            for (repNo in 1..repeatCount) {
                                addOccurrence(dateIso, scheduledTime, now, planThroughMillis, medId, seenIds, todaysAndFutureAlarms,
                                    doneKey, localCtx, preRemindMins, rawName, doseLabel, tpl,
                                    effectiveSound, isSilent, "repeat_$repNo", repNo * delayMins, true)
                            }
                        }
                    }
                }
            }
        }

        // Alarms without triggerAtMillis sort last. Only the earliest MAX_PENDING_ALARMS are
        // armed; the rest are left out of the store.
        todaysAndFutureAlarms.sortWith(compareBy { it.optLong("triggerAtMillis", Long.MAX_VALUE) })
        // Arm only the earliest alarms up to the cap.
        val filteredMoments = if (todaysAndFutureAlarms.size > MAX_PENDING_ALARMS) {
            todaysAndFutureAlarms.subList(0, MAX_PENDING_ALARMS)
        } else {
            todaysAndFutureAlarms
        }

        val persistArr = JSONArray()

        for (alarmObj in filteredMoments) {
            val trigger = alarmObj.optLong("triggerAtMillis", 0L)
            // Second near-past check with a 1.5-second margin, since time has passed during
            // expansion.
            if (trigger <= now + 1500L) continue

            persistArr.put(alarmObj)

            val soundName = alarmObj.optString("sound", "SOFT_CHIME")
            val systemSoundUri = alarmObj.optString("systemSoundUri", "").let { if (it.isBlank()) null else it }
            val vibration = alarmObj.optBoolean("vibrationEnabled", true)

            MedilySoundHelper.ensureChannel(context, soundName, systemSoundUri, vibration)
            armExactAlarm(context, alarmObj, trigger)
        }

        MedilyAlarmStore.saveScheduledAlarms(context, persistArr)
        // Returns the number of armed and persisted alarms.
        persistArr.length()
    }

    /**
     * Re-arms the stored alarms after a device reboot.
     */
    fun rescheduleStoredAlarmsAfterBoot(context: Context) {
        // Armed alarms do not survive a reboot, so boot recovery runs the full recompute from the
        // stored alarms and templates.
        recomputeAndReplenishAlarms(context)
    }

    /**
     * Arms an alarm-clock alarm when exact alarms are allowed, otherwise an inexact
     * alarm that may fire while idle.
     */
    private fun armExactAlarm(context: Context, alarm: JSONObject, triggerAtMillis: Long) {
        // The request code comes from notifIdFor, so later cancellation, which rebuilds it from
        // the stored JSON, reaches the same PendingIntent.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val reqId = notifIdFor(alarm)
        val jsonStr = alarm.toString()

        val fireIntent = buildFirePendingIntent(context, reqId, jsonStr)

        try {
            // With exact-alarm permission setAlarmClock is used, with a show intent (request code
            // reqId + 7) that opens MainActivity. Without permission, or when the call throws
            // SecurityException because permission was revoked in between, setAndAllowWhileIdle
            // arms an inexact wakeup that may fire late.
            if (canScheduleExactAlarms(context)) {
                val showIntentObj = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val showPI = PendingIntent.getActivity(
                    context,
                    reqId + 7,
                    showIntentObj,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerAtMillis, showPI)
                am.setAlarmClock(alarmClockInfo, fireIntent)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, fireIntent)
            }
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, fireIntent)
        }
    }

    /**
     * Cancels the armed PendingIntents of all stored alarms without changing the store.
     */
    private fun cancelArmedPendingIntentsOnly(context: Context) {
        // Unlike the loop in recomputeAndReplenishAlarms this leaves the store untouched; callers
        // rewrite or wipe it afterwards.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val storedAlarms = MedilyAlarmStore.loadScheduledAlarms(context)
        for (i in 0 until storedAlarms.length()) {
            val item = storedAlarms.optJSONObject(i) ?: continue
            val notifId = notifIdFor(item)
            val alarmJson = item.toString()
            val pi = buildFirePendingIntent(context, notifId, alarmJson)
            am.cancel(pi)
            pi.cancel()
        }
    }

    fun dismissNotification(context: Context, notifId: Int) {
        // 0 is the blank-slot value of displayNotifIdForSlotId, so it is ignored.
        if (notifId == 0) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancel(notifId)
    }

    fun dismissSlotNotifications(context: Context, slotId: String, medId: String = "", dateIso: String = "", scheduledTime: String = "") {
        // Collects every id under which a notification for this occurrence could have been posted,
        // since different paths derive ids differently; a set keeps each id from being cancelled
        // twice.
        val idsToCancel = hashSetOf<Int>()
        
        val trimmedSlotId = slotId.trim()
        if (trimmedSlotId.isNotEmpty()) {
            idsToCancel.add(displayNotifIdForSlotId(trimmedSlotId))

            // Ids derived from the raw slot hash, each also in its snooze variant.
            val slotHash = trimmedSlotId.hashCode() and 0x3FFFFFFF
            // Each derived id also gets a snooze variant built with the same xor-and-mask step
            // that scheduleQuickSnooze applies to the original request code; zero results are
            // skipped.
            val derivedIds = intArrayOf(
                slotHash,
                (slotHash xor 0x10000003) and 0x3FFFFFFF,
                (slotHash xor 0x20000001) and 0x3FFFFFFF
            )
            for (derivedId in derivedIds) {
                if (derivedId != 0) {
                    idsToCancel.add(derivedId)
                    val snoozeId = (derivedId xor 0x15555555) and 0x3FFFFFFF
                    if (snoozeId != 0) {
                        idsToCancel.add(snoozeId)
                    }
                }
            }
        }

        // With full occurrence details, also cancels the display id of the doneKey-style slot id
        // used by template alarms and, for each kind addOccurrence can create, its request-code id
        // and the snooze id derived from it.
        if (medId.isNotBlank() && dateIso.isNotBlank() && scheduledTime.isNotBlank()) {
            idsToCancel.add(displayNotifIdForSlotId(medId + "_" + dateIso + "_" + scheduledTime))
            for (kind in listOf("pre", "primary", "repeat_1", "repeat_2")) {
                val kindKey = "$medId|$dateIso|$scheduledTime|$kind"
                val kindId = (abs(kindKey.hashCode()) and 0x3FFFFFFF) % 900000000 + 10000
                idsToCancel.add(kindId)
                idsToCancel.add((kindId xor 0x15555555) and 0x3FFFFFFF)
            }
        }

        if (idsToCancel.isNotEmpty()) {
            // Failures from the notification service are swallowed so dismissal never throws to
            // the caller.
            try {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                for (id in idsToCancel) {
                    if (id != 0) {
                        mgr.cancel(id)
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Cancels the active notifications posted to the given channel; for the app-update and
     * family-reminder channels also those on their prefixed sub-channels.
     */
    fun dismissNotificationsByChannel(context: Context, channelId: String) {
        // Blank ids are ignored, and before Android O there are no channels, so nothing is done.
        val cid = channelId.trim()
        if (cid.isEmpty()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val active = mgr.activeNotifications
            for (sbn in active) {
                val notif = sbn.notification ?: continue
                val chId = notif.channelId ?: continue
                // Two umbrella ids also match all channels with their prefix.
                val match = chId == cid ||
                    (cid == "medily_app_updates" &&
                        chId.startsWith("medily_updates_")) ||
                    (cid == "medily_family_reminders" &&
                        chId.startsWith("medily_family_"))
                if (match) {
                    // A notification posted with a tag can only be cancelled with that tag, hence
                    // the two cancel forms.
                    if (sbn.tag != null) {
                        mgr.cancel(sbn.tag, sbn.id)
                    } else {
                        mgr.cancel(sbn.id)
                    }
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Posts the intake notification for an alarm. With forceLaunchBanner the notification is posted
     * silently and the alarm activity is started directly; if that fails, a sounding notification
     * with a full-screen intent is posted instead.
     */
    fun postIntakeNotification(context: Context, alarm: JSONObject, forceLaunchBanner: Boolean = false) {
        // isSilent overrides the sound name entirely.
        val sound = if (alarm.optBoolean("isSilent", false)) "SILENT" else alarm.optString("sound", "SOFT_CHIME")
        val systemSoundUri = alarm.optString("systemSoundUri", "").let { if (it.isBlank()) null else it }
        val vibration = alarm.optBoolean("vibrationEnabled", true)
        val privacyMasked = alarm.optBoolean("privacyMasked", false)
        val showFullScreenBanner = alarm.optBoolean("showFullScreenBanner", true)
        val isRepeat = alarm.optBoolean("isRepeat", false)
        val localCtx = MedilyLocaleHelper.localizedContext(context)
        var title = alarm.optString("medicationName", "").trim()
        if (title.isEmpty()) {
            title = localCtx.getString(R.string.notif_default_med)
        }
        val doseLabel = alarm.optString("doseLabel", "")
        val mealLabel = alarm.optString("mealLabel", "")
        val memberName = alarm.optString("memberName", "")
        val scheduledTime = alarm.optString("scheduledTime", "")

        MedilySoundHelper.stopPreview()
        // With forceLaunchBanner the notification uses a silent, non-vibrating channel, because
        // the activity launched below is started with EXTRA_PLAY_SOUND true.
        val channelId = if (forceLaunchBanner) {
            MedilySoundHelper.ensureChannel(context, "SILENT", null, false)
        } else {
            MedilySoundHelper.ensureChannel(context, sound, systemSoundUri, vibration)
        }

        // displayId keys the shown notification and its PendingIntents; notifId, the alarm request
        // code, is only used to clear an older notification posted under it.
        val displayId = displayNotifIdFor(alarm)
        val notifId = notifIdFor(alarm)
        // Slot ids starting with care_ select different masked title and taken-button strings.
        val isCare = alarm.optString("slotId", "").startsWith("care_")
        val alarmJson = alarm.toString()

        // The tap intent opens the alarm screen without sound; the launch intent below is
        // identical except that it plays sound, and is used only for the direct start.
        val openIntent = Intent(context, IntakeAlarmActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            putExtra(EXTRA_ALARM_JSON, alarmJson)
            putExtra(EXTRA_NOTIF_ID, displayId)
            putExtra(EXTRA_PLAY_SOUND, false)
        }
        // Each PendingIntent for one displayId gets a request code xored with its own constant, so
        // they don't collide and overwrite each other's extras.
        val openPI = PendingIntent.getActivity(
            context,
            0x111111 xor displayId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val launchIntent = Intent(context, IntakeAlarmActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            putExtra(EXTRA_ALARM_JSON, alarmJson)
            putExtra(EXTRA_NOTIF_ID, displayId)
            putExtra(EXTRA_PLAY_SOUND, true)
        }
        val takenPI = buildActionPendingIntent(context, ACTION_MARK_TAKEN, 0x222222 xor displayId, alarmJson, displayId)
        val snooze15PI = buildActionPendingIntent(context, ACTION_SNOOZE_15, displayId xor 0x333333, alarmJson, displayId)
        val snooze30PI = buildActionPendingIntent(context, ACTION_SNOOZE_30, displayId xor 0x444444, alarmJson, displayId)

        val (maskedTitle, maskedText) = maskedTitleAndText(localCtx, isCare, isRepeat, scheduledTime)

        // The title becomes name · time, and the details are joined with the same middle dot.
        if (scheduledTime.isNotBlank()) {
            title = "$title \u00b7 $scheduledTime"
        }
        val details = listOf(doseLabel, mealLabel, memberName).filter { it.isNotBlank() }
        var text = if (details.isNotEmpty()) {
            details.joinToString(" \u00b7 ")
        } else {
            maskedText
        }
        // Masking replaces title and text after both were built, so the unmasked values are not
        // used for the posted content.
        if (privacyMasked) {
            title = maskedTitle
            text = maskedText
        }
        val takenLabel = if (isCare) {
            localCtx.getString(R.string.notif_action_care_done)
        } else {
            localCtx.getString(R.string.notif_action_taken)
        }

        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setColor(0xFF006A6A.toInt())
        builder.setContentTitle(title)
        builder.setContentText(text)
        val style = NotificationCompat.BigTextStyle()
        style.setBigContentTitle(title)
        style.bigText(text)
        builder.setStyle(style)
        builder.setCategory("alarm")
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setVisibility(if (privacyMasked) NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC)
        builder.setAutoCancel(true)
        builder.setContentIntent(openPI)
        builder.addAction(0, takenLabel, takenPI)
        builder.addAction(0, localCtx.getString(R.string.notif_action_snooze_15), snooze15PI)
        builder.addAction(0, localCtx.getString(R.string.notif_action_snooze_30), snooze30PI)
        if (forceLaunchBanner) {
            builder.setSilent(true)
        }
        if (privacyMasked) {
            // Lock-screen version without medication details.
            val publicBuilder = NotificationCompat.Builder(context, channelId)
            publicBuilder.setSmallIcon(R.mipmap.ic_notification)
            publicBuilder.setColor(0xFF006A6A.toInt())
            publicBuilder.setContentTitle(maskedTitle)
            publicBuilder.setContentText(maskedText)
            builder.setPublicVersion(publicBuilder.build())
        }
        // Before notification channels, sound and vibration are set on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (forceLaunchBanner) {
                builder.setSilent(true)
            } else {
                val uri: Uri? = MedilySoundHelper.resolveSoundUri(context, sound, systemSoundUri)
                if (uri != null) {
                    builder.setSound(uri)
                } else {
                    builder.setSilent(true)
                }
                if (vibration) {
                    // Vibration pattern alternates off and on durations in milliseconds: start at
                    // once, buzz 260, pause 140, buzz 260.
                    builder.setVibrate(longArrayOf(0L, 260L, 140L, 260L))
                }
            }
        }
        // A full-screen intent is set only when the alarm allows the banner and no direct launch
        // is tried; addOccurrence turns the banner off for pre-reminders.
        if (showFullScreenBanner && !forceLaunchBanner) {
            builder.setFullScreenIntent(openPI, true)
        }

        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes a notification left under the request code when it differs from the display id,
        // so the occurrence shows only once.
        if (notifId != 0 && notifId != displayId) {
            mgr.cancel(notifId)
        }
        // Posting before the launch means a notification exists even if the activity start fails.
        mgr.notify(displayId, builder.build())
        if (forceLaunchBanner) {
            // Starting an activity from the background can be blocked by the system. The catch
            // then reposts under the same displayId, replacing the silent notification with one on
            // the sounding channel returned by ensureChannel and with the full-screen intent set.
            try {
                context.startActivity(launchIntent)
            } catch (_: Throwable) {
                builder.setChannelId(MedilySoundHelper.ensureChannel(context, sound, systemSoundUri, vibration))
                builder.setSilent(false)
                builder.setFullScreenIntent(openPI, true)
                mgr.notify(displayId, builder.build())
            }
        }
    }

    /**
     * Synchronously clear alarms corresponding to a given occurrence slot ID.
     */
    fun cancelAlarmsForSlot(context: Context, slotId: String, medId: String, dateIso: String, scheduledTime: String) {
        // Cancels and dismisses every stored alarm whose slotId matches or whose origin key
        // medId|date|time matches, and saves the rest. The origin match reaches snoozes, which
        // keep the occurrence in their origin fields, and every kind generated for the occurrence.
        synchronized(schedulerLock) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val storedAlarms = MedilyAlarmStore.loadScheduledAlarms(context)
            val remaining = JSONArray()
            val originSlotId = if (medId.isNotBlank() && dateIso.isNotBlank() && scheduledTime.isNotBlank()) {
                "$medId|$dateIso|$scheduledTime"
            } else {
                ""
            }

            for (i in 0 until storedAlarms.length()) {
                val item = storedAlarms.optJSONObject(i) ?: continue
                val itemSlotId = item.optString("slotId", "")
                val itemMedId = item.optString("medicationId", "")
                val itemOrigDateIso = item.optString("originDateIso", item.optString("dateIso", ""))
                val itemOrigTime = item.optString("originScheduledTime", item.optString("scheduledTime", ""))
                val itemOriginSlotId = if (itemMedId.isNotBlank() && itemOrigDateIso.isNotBlank() && itemOrigTime.isNotBlank()) {
                    "$itemMedId|$itemOrigDateIso|$itemOrigTime"
                } else {
                    ""
                }

                if ((slotId.isNotBlank() && itemSlotId == slotId) ||
                    (originSlotId.isNotBlank() && itemOriginSlotId == originSlotId)
                ) {
                    val notifId = notifIdFor(item)
                    val alarmJson = item.toString()
                    val pi = buildFirePendingIntent(context, notifId, alarmJson)
                    am.cancel(pi)
                    pi.cancel()
                    dismissNotification(context, notifId)
                } else {
                    remaining.put(item)
                }
            }
            MedilyAlarmStore.saveScheduledAlarms(context, remaining)
            // A final sweep over all derived notification ids also reaches notifications whose ids
            // are not the request code of any stored alarm.
            dismissSlotNotifications(context, slotId, medId, dateIso, scheduledTime)
        }
    }

    /**
     * Replaces the alarms of the occurrence with one snooze alarm snoozeMinutes from now.
     * Returns the snooze's date and time.
     */
    fun scheduleQuickSnooze(
        context: Context,
        originalAlarm: JSONObject,
        snoozeMinutes: Int,
        rawMedicationName: String? = null
    ): Pair<String, String> = synchronized(schedulerLock) {
        // Origin fields are reused when the alarm is itself a snooze, so snoozing again keeps
        // pointing at the first occurrence.
        val slotId = originalAlarm.optString("slotId", "")
        val medId = originalAlarm.optString("medicationId", "")
        val originDateIso = originalAlarm.optString("originDateIso", originalAlarm.optString("dateIso", ""))
        val originScheduledTime = originalAlarm.optString("originScheduledTime", originalAlarm.optString("scheduledTime", ""))
        // All alarms of the occurrence, including pending repeats and earlier snoozes, are removed
        // first so only the new snooze remains.
        cancelAlarmsForSlot(context, slotId, medId, originDateIso, originScheduledTime)

        // 60000L makes the product a Long, so a large snoozeMinutes doesn't overflow Int.
        val snoozeMillis = System.currentTimeMillis() + snoozeMinutes * 60000L
        
        val startSnoozeCal = Calendar.getInstance().apply { timeInMillis = snoozeMillis }
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfTime = SimpleDateFormat("HH:mm", Locale.US)
        val dateIso = sdfDate.format(startSnoozeCal.time)
        val time = sdfTime.format(startSnoozeCal.time)
        // The isPreReminder flag read as a string and converted; when true the snooze gets the
        // full-screen banner that pre-reminders lacked.
        val wasPreReminder = originalAlarm.optString("isPreReminder").toBoolean()

        // Name priority: explicit argument, then rawMedicationName, then medicationName, then the
        // localized default; rawMedicationName is tried first because a pre-reminder's
        // medicationName holds its formatted reminder text.
        val medNameStr = run {
            val explicit = rawMedicationName?.trim()?.takeIf { it.isNotEmpty() }
            val fromOriginal = originalAlarm.optString("rawMedicationName", "")
                .trim()
                .takeIf { it.isNotEmpty() }
            val fromMedLegacy = originalAlarm.optString("medicationName", "")
                .trim()
                .takeIf { it.isNotEmpty() }
            explicit ?: fromOriginal ?: fromMedLegacy ?: run {
                MedilyLocaleHelper.localizedContext(context).getString(R.string.notif_default_med)
            }
        }

        // Copied through toString so originalAlarm itself is not changed. dateIso and
        // scheduledTime move to the snooze time while the origin fields keep the occurrence, and
        // isSnooze makes resolveLocalTriggerMillis use the absolute millis.
        val snoozeAlarm = JSONObject(originalAlarm.toString()).apply {
            put("triggerAtMillis", snoozeMillis)
            put("originDateIso", originDateIso)
            put("originScheduledTime", originScheduledTime)
            put("dateIso", dateIso)
            put("scheduledTime", time)
            put("medicationName", medNameStr)
            put("rawMedicationName", medNameStr)
            put("isPreReminder", false)
            put("showFullScreenBanner", if (wasPreReminder) true else originalAlarm.optBoolean("showFullScreenBanner", true))
            put("isRepeat", true)
            put("isSnooze", true)
            put("alarmKind", "snooze")
            // Original code xor 0x15555555, then masked to 30 bits, since infix calls bind left to
            // right; dismissSlotNotifications rebuilds the same value.
            put("requestCode", notifIdFor(originalAlarm) xor 0x15555555 and 0x3FFFFFFF)
        }

        armExactAlarm(context, snoozeAlarm, snoozeMillis)

        // Appended after cancelAlarmsForSlot saved the remaining alarms, so the reloaded store
        // already excludes the cancelled ones.
        val store = MedilyAlarmStore.loadScheduledAlarms(context)
        store.put(snoozeAlarm)
        MedilyAlarmStore.saveScheduledAlarms(context, store)

        // Returns the snooze's local date and HH:mm.
        dateIso to time
    }

    /**
     * Cancels all armed alarms and the replenish worker, wipes the stored alarm data
     * and cancels all notifications.
     */
    fun cancelAll(context: Context) = synchronized(schedulerLock) {
        // Armed PendingIntents are cancelled first because rebuilding them needs the stored alarms
        // that the wipe deletes.
        cancelArmedPendingIntentsOnly(context)
        MedilyAlarmReplenishWorker.cancel(context)
        MedilyAlarmStore.wipeAllAndRotateKey(context)
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.cancelAll()
        } catch (_: Throwable) {}
    }

    /**
     * Replaces the armed alarms with the occurrences from alarmsJson plus the stored snoozes,
     * and records how far the JS side has planned (as millis and as local wall-clock time).
     * Returns the number of armed alarms.
     */
    fun scheduleAll(
        context: Context,
        alarmsJson: String,
        jsPlannedThroughMillis: Long = 0L
    ): Int = synchronized(schedulerLock) {
        // Of the stored alarms only snoozes are kept; every other stored alarm is replaced by the
        // alarms in alarmsJson.
        val storedAlarms = MedilyAlarmStore.loadScheduledAlarms(context)
        val actedKeys = MedilyAlarmStore.getActedOccurrenceKeys(context)
        // Malformed JSON becomes an empty list, which leaves only the stored snoozes armed.
        val jsAlarms: JSONArray = try {
            JSONArray(alarmsJson)
        } catch (_: Throwable) {
            JSONArray()
        }

        val now = System.currentTimeMillis()

        // Cancel the previously armed alarms
        cancelArmedPendingIntentsOnly(context)

        // Unified pool of all alarms to schedule
        val todaysAndFutureAlarms = ArrayList<JSONObject>(jsAlarms.length() + 8)
        val seenIds = HashSet<String>(jsAlarms.length() + 16)

        // Accepts triggers no more than five seconds in the past
        fun isTodayOrFuture(localTrigger: Long): Boolean {
            // Such a slightly past trigger is armed at now + 1.5 s below, so it fires at once
            // instead of being lost.
            return localTrigger > now - 5000L
        }

        // Keep pending snoozes from the store
        for (i in 0 until storedAlarms.length()) {
            val item = storedAlarms.optJSONObject(i) ?: continue
            val isSnooze = item.optBoolean("isSnooze", false)
            if (!isSnooze) continue

            // For snoozes this returns the stored absolute millis.
            val localTrigger = resolveLocalTriggerMillis(item)
            if (localTrigger > now + 2000L) {
                item.put("triggerAtMillis", localTrigger)
                if (seenIds.add(alarmDedupeKey(item))) {
                    todaysAndFutureAlarms.add(item)
                }
            }
        }

        // Parse JS occurrence alarms
        for (i in 0 until jsAlarms.length()) {
            val item = jsAlarms.optJSONObject(i) ?: continue
            val isSnooze = item.optBoolean("isSnooze", false)
            val slotId = item.optString("slotId", "")
            val medicationId = item.optString("medicationId", "")
            val originDateIso = item.optString("originDateIso", item.optString("dateIso", ""))
            val originScheduledTime = item.optString("originScheduledTime", item.optString("scheduledTime", ""))

            val origin = if (medicationId.isNotBlank() && originDateIso.isNotBlank() && originScheduledTime.isNotBlank()) {
                "$medicationId|$originDateIso|$originScheduledTime"
            } else {
                ""
            }

            // Occurrences already acted on are skipped by slotId or origin key, as in
            // recomputeAndReplenishAlarms.
            if (!isSnooze && (
                (slotId.isNotBlank() && slotId in actedKeys) ||
                (origin.isNotBlank() && origin in actedKeys)
            )) {
                continue
            }

            val localTrigger = resolveLocalTriggerMillis(item)
            if (isTodayOrFuture(localTrigger)) {
                item.put("triggerAtMillis", localTrigger)
                
                // Fill in raw name if missing for snoozing from native alert
                if (!item.has("rawMedicationName") && !item.optBoolean("isPreReminder", false)) {
                    val medName = item.optString("medicationName", "").trim()
                    if (medName.isNotEmpty()) {
                        item.put("rawMedicationName", medName)
                    }
                }

                // Stored snoozes were added first, so a JS item with the same key is the one
                // dropped.
                if (seenIds.add(alarmDedupeKey(item))) {
                    todaysAndFutureAlarms.add(item)
                }
            }
        }

        // Sort to select chronologically upcoming alarms
        if (todaysAndFutureAlarms.size > 1) {
            // Sorting decides which alarms survive the cap and makes the last persisted item the
            // latest trigger, which lastTrigger relies on.
            todaysAndFutureAlarms.sortWith(compareBy { it.optLong("triggerAtMillis", Long.MAX_VALUE) })
        }
        val filteredMoments = if (todaysAndFutureAlarms.size > MAX_PENDING_ALARMS) {
            todaysAndFutureAlarms.subList(0, MAX_PENDING_ALARMS)
        } else {
            todaysAndFutureAlarms
        }

        var written = 0
        val persistArr = JSONArray()

        for (alarmObj in filteredMoments) {
            val trigger = alarmObj.optLong("triggerAtMillis", 0L)
            // Same five-second bound as isTodayOrFuture; triggers that have just passed are armed
            // at now + 1.5 s.
            if (trigger <= now - 5000L) continue
            
            persistArr.put(alarmObj)
            written++

            val soundName = alarmObj.optString("sound", "SOFT_CHIME")
            val systemSoundUri = alarmObj.optString("systemSoundUri", "").let { if (it.isBlank()) null else it }
            val vibration = alarmObj.optBoolean("vibrationEnabled", true)

            MedilySoundHelper.ensureChannel(context, soundName, systemSoundUri, vibration)
            armExactAlarm(context, alarmObj, trigger.coerceAtLeast(now + 1500L))
        }

        // Latest armed trigger, valid because persistArr follows the sorted order.
        val lastTrigger = if (persistArr.length() > 0) {
            persistArr.optJSONObject(persistArr.length() - 1)?.optLong("triggerAtMillis", 0L) ?: 0L
        } else {
            0L
        }

        // Without a JS bound: the last armed alarm when the cap was reached, otherwise one week ahead.
        val throughMillis = when {
            // Example: with no JS bound and 160 alarms armed, the bound is the last armed trigger,
            // so recomputeAndReplenishAlarms fills in everything after it from templates; with
            // fewer armed, templates fill in from one week ahead.
            jsPlannedThroughMillis > 0L -> jsPlannedThroughMillis
            written >= MAX_PENDING_ALARMS && lastTrigger > 0L -> lastTrigger
            else -> now + 7 * 24L * 60 * 60 * 1000
        }

        val throughCal = Calendar.getInstance().apply { timeInMillis = throughMillis }
        // When the JS bound is exactly one millisecond before the last trigger, the stamp records
        // the last trigger's minute with flag 1, and recomputeAndReplenishAlarms subtracts the
        // millisecond again when reading it back.
        if (lastTrigger > 0L && throughMillis == lastTrigger - 1L) {
            throughCal.timeInMillis = lastTrigger
        }
        val throughDateIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(throughCal.time)
        val throughTime = SimpleDateFormat("HH:mm", Locale.US).format(throughCal.time)

        // The bound is saved both as millis and as a wall stamp; recomputeAndReplenishAlarms
        // prefers the stamp when it parses and keeps the millis otherwise.
        MedilyAlarmStore.saveScheduledAlarms(context, persistArr)
        MedilyAlarmStore.saveJsPlannedThroughMillis(context, throughMillis)
        MedilyAlarmStore.saveJsPlannedThroughWall(
            context,
            "$throughDateIso|$throughTime|${if (throughMillis == lastTrigger - 1L) "1" else "0"}"
        )

        // Returns how many alarms were armed.
        written
    }

    /**
     * For a non-snooze alarm with a ten-character date and a time of at least four characters, the
     * trigger is recomputed from local wall time plus offsetMinutes, so pre-reminders and repeats
     * keep their offsets and follow time-zone changes. Snoozes and values that don't parse fall
     * back to the stored triggerAtMillis, and a missing value gives 0, which the future-time
     * checks of both callers reject.
     */
    private fun resolveLocalTriggerMillis(alarm: JSONObject): Long {
        val isSnooze = alarm.optBoolean("isSnooze", false)
        val dateIsoRaw = alarm.optString("dateIso", "").trim()
        val timeRaw = alarm.optString("scheduledTime", "").trim()
        if (!isSnooze && dateIsoRaw.length == 10 && timeRaw.length >= 4) {
            computeLocalWallClockMillis(
                dateIsoRaw,
                timeRaw,
                alarm.optInt("offsetMinutes", 0)
            )?.let { return it }
        }
        return alarm.optLong("triggerAtMillis", 0L)
    }
}
