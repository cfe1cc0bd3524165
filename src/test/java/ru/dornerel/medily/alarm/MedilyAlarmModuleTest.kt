/*
 * Calls each MedilyAlarm method the way JavaScript would, through the host's js helper, and checks
 * what reaches Android. That covers exact-alarm and channel state, started settings screens,
 * AlarmManager's schedule, the store and its AndroidKeyStore key, the replenish work, posted
 * notifications, sound playback and the ringtone picker's result. Results arrive as WritableMap
 * and WritableArray and are read through their values. FakeMediaProvider, registered under the
 * media authority, answers the system sound catalog query.
 */
package ru.dornerel.medily.alarm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.security.KeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

class MedilyAlarmModuleTest : ReactHostTest() {

  /**
   * Unwraps a WritableMap result into its values so keys can be asserted directly.
   */
  private fun map(value: Any?) = (value as WritableMap).values

  /**
   * Drains every activity started since the last call, so each check sees only the intents started
   * by its own method.
   */
  private fun startedActivities(): List<Intent> =
    generateSequence { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

  @Test
  fun getCapabilitiesReportsPermissionsAndDisabledChannels() {
    // Both channels are created with IMPORTANCE_NONE, yet only the bell channel must appear in
    // disabledChannels.
    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val nm = app.getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel("medily_intake_bell_vib_v4", "Bell", NotificationManager.IMPORTANCE_NONE))
    nm.createNotificationChannel(NotificationChannel("medily_intake_silent_vib_v4", "Silent", NotificationManager.IMPORTANCE_NONE))

    val caps = map(js("MedilyAlarm", "getCapabilities"))

    assertEquals(true, caps["canScheduleExactAlarms"])
    assertEquals(35, caps["sdkInt"])
    assertEquals(listOf("medily_intake_bell_vib_v4"), (caps["disabledChannels"] as WritableArray).values)
    assertEquals(MedilySoundHelper.SUPPORTED_BUILT_IN_SOUNDS, (caps["supportedBuiltInSounds"] as WritableArray).values)
  }

  @Test
  fun settingsScreensOpenTheirSystemPages() {
    val expected = linkedMapOf(
      "openExactAlarmSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
      "openFullScreenIntentSettings" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
      "openBatteryOptimizationSettings" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
      "openUnknownSourcesSettings" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      "openOemAutoStartSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    // Each method must return true and start exactly one activity with the listed settings action.
    // Draining after each call keeps the next method's check separate.
    for ((method, action) in expected) {
      assertEquals(method, true, js("MedilyAlarm", method))
      assertEquals(method, action, startedActivities().single().action)
    }

    // The channel id is trimmed before use. A blank id falls back to the app-wide notification
    // settings page.
    assertEquals(true, js("MedilyAlarm", "openNotificationSettings", " medily_app_updates "))
    val channel = startedActivities().single()
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
    assertEquals("medily_app_updates", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    js("MedilyAlarm", "openNotificationSettings", "  ")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, startedActivities().single().action)
  }

  @Test
  fun oemAutoStartOpensTheVendorScreenWhenItExists() {
    val original = Build.MANUFACTURER
    // Build.MANUFACTURER is static and shared with later tests, so it is set only for this test
    // and restored in finally.
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
    try {
      val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
      // Once the vendor's permission screen is registered with the package manager, the module
      // must start that component rather than the app details page.
      shadowOf(app.packageManager).addActivityIfNotPresent(autostart)
      assertEquals(true, js("MedilyAlarm", "openOemAutoStartSettings"))
      assertEquals(autostart, startedActivities().single().component)
    } finally {
      ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", original)
    }
  }

  @Test
  fun scheduleAlarmsWithHorizonArmsEachOccurrenceAndStoresTheHorizon() {
    val alarms = JSONArray().put(occurrence("a", 30)).put(occurrence("b", 90))
    // The horizon is three hours ahead, passed as a Double as numbers from JavaScript are.
    val horizon = System.currentTimeMillis() + 3 * 3_600_000L

    assertEquals(2, js("MedilyAlarm", "scheduleAlarmsWithHorizon", alarms.toString(), horizon.toDouble()))

    assertEquals(2, alarmManager.scheduledAlarms.size)
    assertEquals(2, MedilyAlarmStore.loadScheduledAlarms(app).length())
    assertEquals(horizon, MedilyAlarmStore.loadJsPlannedThroughMillis(app))
    // A plain scheduleAlarms replaces the armed set rather than adding to it, so one alarm
    // remains.
    assertEquals(1, js("MedilyAlarm", "scheduleAlarms", JSONArray().put(occurrence("c", 45)).toString()))
    assertEquals(1, alarmManager.scheduledAlarms.size)
  }

  @Test
  fun saveRecurringAlarmTemplatesEnqueuesOrCancelsTheWorker() {
    val templates = JSONArray().put(JSONObject().put("medicationId", "m1").put("times", JSONArray().put(JSONObject().put("time", "09:00"))))
    // single() also asserts that the unique name holds one work item across both saves.
    val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(MedilyAlarmReplenishWorker.UNIQUE_WORK_NAME).get().single().state }

    assertEquals(1, js("MedilyAlarm", "saveRecurringAlarmTemplates", templates.toString()))
    assertEquals(WorkInfo.State.ENQUEUED, work())
    assertEquals(1, MedilyAlarmStore.loadRecurringTemplates(app).length())

    // Input that is not JSON saves nothing, returns 0 and cancels the replenish work.
    assertEquals(0, js("MedilyAlarm", "saveRecurringAlarmTemplates", "not json"))
    assertEquals(WorkInfo.State.CANCELLED, work())
  }

  @Test
  fun cancelAllAlarmsClearsAlarmsStoreNotificationsAndKey() {
    js("MedilyAlarm", "scheduleAlarms", JSONArray().put(occurrence("a", 30)).put(occurrence("b", 60)).toString())
    js("MedilyAlarm", "sendTestIntakeNotification", occurrence("a", 30).toString())
    // Scheduling leaves the store's key in AndroidKeyStore. cancelAllAlarms must delete the key
    // along with the alarms, the stored list and the notifications.
    assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("medily_alarm_store_aes_v1"))

    assertEquals(true, js("MedilyAlarm", "cancelAllAlarms"))

    assertTrue(alarmManager.scheduledAlarms.isEmpty())
    assertEquals(0, MedilyAlarmStore.loadScheduledAlarms(app).length())
    assertEquals(0, notifications.size())
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("medily_alarm_store_aes_v1"))
  }

  @Test
  fun drainFiredAlarmsReturnsTheLogOnce() {
    MedilyAlarmStore.appendFiredAlarm(app, occurrence("slot1", 0))
    val fired = JSONArray(js("MedilyAlarm", "drainFiredAlarms") as String)
    assertEquals("slot1", fired.getJSONObject(0).getString("slotId"))
    // The second call returns an empty array, so draining the fired log also clears it.
    assertEquals("[]", js("MedilyAlarm", "drainFiredAlarms"))
  }

  @Test
  fun pendingActionsArePeekedUntilAcknowledged() {
    IntakeAlarmReceiver.recordAndEmitAction(app, occurrence("s1", 0), "TAKE", 0, null)
    // The snooze carries 15 minutes, a time and a date, while the take carries 0 minutes and a
    // null time.
    IntakeAlarmReceiver.recordAndEmitAction(app, occurrence("s2", 0), "SNOOZE", 15, "10:15", "2026-01-01")
    val first = JSONArray(js("MedilyAlarm", "drainPendingActions") as String)
    assertEquals(2, first.length())
    // Here the drain removes nothing: a second call returns the same two actions, and an entry
    // leaves only once it is acknowledged by its actionId.
    assertEquals(first.toString(), JSONArray(js("MedilyAlarm", "drainPendingActions") as String).toString())

    assertEquals(true, js("MedilyAlarm", "ackPendingAction", first.getJSONObject(0).getString("actionId")))
    val left = JSONArray(js("MedilyAlarm", "drainPendingActions") as String)
    assertEquals("s2", left.getJSONObject(0).getString("slotId"))
    assertEquals(1, left.length())

    // clearPendingActions empties the whole queue without per-action acknowledgement.
    assertEquals(true, js("MedilyAlarm", "clearPendingActions"))
    assertEquals("[]", js("MedilyAlarm", "drainPendingActions"))
  }

  @Test
  fun dismissNotificationsBySlotAndByChannel() {
    val alarm = occurrence("slot_x", 10)
    js("MedilyAlarm", "sendTestIntakeNotification", alarm.toString())
    assertEquals(1, notifications.size())
    // Dismissing by slot id, with the other three arguments null, still removes that slot's
    // notification.
    assertEquals(true, js("MedilyAlarm", "dismissNotificationsForSlot", "slot_x", null, null, null))
    assertEquals(0, notifications.size())

    js("MedilyAlarm", "sendTestIntakeNotification", alarm.toString())
    val nm = app.getSystemService(NotificationManager::class.java)
    // One notification is posted on the family channel from ensurePushChannel. Dismissing
    // medily_family_reminders must remove it while the intake notification on the SOFT_CHIME
    // channel stays.
    val family = MedilySoundHelper.ensurePushChannel(app, false, "BELL", null, true)
    nm.notify("tag", 7, androidx.core.app.NotificationCompat.Builder(app, family).setSmallIcon(ru.dornerel.medily.R.drawable.ic_stat_notify).build())
    assertEquals(2, notifications.size())
    assertEquals(true, js("MedilyAlarm", "dismissNotificationsByChannel", "medily_family_reminders"))
    assertEquals(listOf(MedilySoundHelper.channelIdFor("SOFT_CHIME", null, true)), nm.activeNotifications.map { it.notification.channelId })
  }

  @Test
  fun listSystemSoundsReadsTheNotificationSoundCatalog() {
    // Registers FakeMediaProvider under the media authority so RingtoneManager's catalog query
    // reaches it.
    Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")

    val sounds = (js("MedilyAlarm", "listSystemSounds") as WritableArray).values.map { map(it) }

    // The provider returns three rows. The blank-titled row must be dropped, leaving Ding and
    // Chime in provider order.
    assertEquals(listOf("Ding", "Chime"), sounds.map { it["title"] })
    // Every returned uri must sit under the internal audio media collection.
    assertTrue(sounds.all { (it["uri"] as String).startsWith("content://media/internal/audio/media/") })
  }

  @Test
  fun pickSystemSoundResolvesWithTheActivityResult() {
    val activity = controller.get()
    // invoke returns a future that stays open until the picker's activity result is delivered.
    val picking = react.invoke("MedilyAlarm", "pickSystemSound", null)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
    val picked = Uri.parse("content://media/internal/audio/media/7")
    // An OK result with a picked uri resolves with that uri and a title.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
    assertEquals(picked.toString(), map(picking.get())["uri"])
    assertNotNull(map(picking.get())["title"])

    // Passing the current uri hands it to the picker as the existing choice. A cancelled picker
    // then resolves with null rather than rejecting.
    val cancelled = react.invoke("MedilyAlarm", "pickSystemSound", picked.toString())
    val second = shadowOf(activity).nextStartedActivityForResult
    assertEquals(picked, second.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri::class.java))
    shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.get())
  }

  @Test
  fun previewSoundPlaysBuiltInSoundsUntilStopped() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    val players = ArrayList<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }

    // The key is given in lower case and must still start the built-in bell.
    assertEquals(true, js("MedilyAlarm", "previewSound", "bell", null))
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    js("MedilyAlarm", "stopSoundPreview")
    // Stopping the preview takes the player to END rather than only pausing it.
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)


    // SYSTEM plays the given content uri, so some player created after the first must have that
    // uri as its data source.
    assertEquals(true, js("MedilyAlarm", "previewSound", "SYSTEM", "content://media/internal/audio/media/3"))
    val ringtone = org.robolectric.shadows.util.DataSource.toDataSource("content://media/internal/audio/media/3")
    assertTrue(players.drop(1).any { it.dataSource == ringtone })
  }

  @Test
  fun configurePushChannelsSavesPrefsAndCreatesChannels() {
    // The key is padded and in lower case, there is no system uri and vibration is off. The result
    // normalises the key to BELL and builds both channel ids from it with the novib part.
    val result = map(js("MedilyAlarm", "configurePushChannels", " bell ", null, false))

    assertEquals("medily_family_bell_novib_v1", result["familyChannelId"])
    assertEquals("medily_updates_bell_novib_v1", result["updatesChannelId"])
    assertEquals("BELL", result["soundKey"])
    val nm = app.getSystemService(NotificationManager::class.java)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("medily_family_bell_novib_v1").importance)
    // The saved PushSoundPrefs must hold the same normalised key, no uri and vibration off.
    assertEquals(MedilyAlarmStore.PushSoundPrefs("BELL", null, false), MedilyAlarmStore.loadPushSoundPrefs(app))
  }

  @Test
  fun testIntakeNotificationAndBanner() {
    // A fixed time of 09:00 and a meal label show how title and text join their fields with a
    // middle dot.
    val alarm = occurrence("slot_t", 10).put("scheduledTime", "09:00").put("mealLabel", "after meal")
    assertEquals(true, js("MedilyAlarm", "sendTestIntakeNotification", alarm.toString()))
    val posted = notifications.allNotifications.single()
    assertEquals("Aspirin \u00b7 09:00", posted.extras.getCharSequence("android.title").toString())
    assertEquals("1 tablet \u00b7 after meal", posted.extras.getCharSequence("android.text").toString())
    // The test notification offers Taken and the two shorter snoozes only, and it must carry a
    // full-screen intent.
    assertEquals(listOf("Taken", "Snooze 15 min", "Snooze 30 min"), posted.actions.map { it.title.toString() })
    assertNotNull(posted.fullScreenIntent)

    // The banner starts IntakeAlarmActivity directly with play_sound set, and the single
    // notification left is on the SILENT channel without vibration.
    assertEquals(true, js("MedilyAlarm", "showTestIntakeBanner", alarm.toString()))
    val banner = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(IntakeAlarmActivity::class.java.name, banner.component!!.className)
    assertTrue(banner.getBooleanExtra(MedilyAlarmScheduler.EXTRA_PLAY_SOUND, false))
    assertEquals(MedilySoundHelper.channelIdFor("SILENT", null, false), notifications.allNotifications.single().channelId)

    // Unparsable alarm JSON rejects the promise with the TEST_NOTIF_ERROR code.
    assertEquals("TEST_NOTIF_ERROR", jsRejection("MedilyAlarm", "sendTestIntakeNotification", "{").code)
  }

  /** A notification sound catalog, answering RingtoneManager's query with the columns it asks for. */
  class FakeMediaProvider : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
      // Rows are built for whatever projection the caller passes. Without one, the id and title
      // columns are used.
      val columns = projection ?: arrayOf("_id", "title")
      val cursor = MatrixCursor(columns)
      // Only the internal volume has sounds; any other uri gets an empty cursor with the same
      // columns.
      if (!uri.toString().contains("internal")) return cursor
      // Row 2 has a blank title, which the module is expected to leave out.
      for ((id, title) in listOf(1L to "Ding", 2L to " ", 3L to "Chime")) {
        cursor.addRow(columns.map { col ->
          when {
            col == "_id" -> id
            // A column written in double quotes is a literal the query expects back as a value, so
            // the row returns it without the quotes.
            col.startsWith("\"") -> col.trim('"')
            else -> title
          }
        })
      }
      return cursor
    }
    /**
     * The catalog is read-only, so these members return null or 0 and change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
  }
}
