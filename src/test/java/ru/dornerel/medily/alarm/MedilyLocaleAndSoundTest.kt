/*
 * Checks language choice, localized notification text and notification-channel naming under
 * Robolectric. The locale helper uses a saved tag first, then the device locale, and otherwise
 * English. The sound helper builds channel ids from the sound, an optional URI and vibration, and
 * creates each channel with that sound. When the saved language changes, refreshChannelLabels
 * renames channels that already exist. Per-test qualifiers set the device locale.
 */
package ru.dornerel.medily.alarm

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.dornerel.medily.R

@RunWith(RobolectricTestRunner::class)
class MedilyLocaleAndSoundTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  private val nm = ctx.getSystemService(NotificationManager::class.java)

  @Test
  @Config(qualifiers = "de-rDE")
  fun savedTagWinsAliasesNormalizeAndUnknownIsEnglish() {
    // German is not supported, so with no saved tag the active tag is "en".
    assertEquals("en", MedilyLocaleHelper.getActiveLocaleTag(ctx))
    // Input is trimmed, matched without regard to case and split at an underscore. The BY and kz
    // aliases map to be and kk.
    assertEquals("be", MedilyLocaleHelper.normalizeLocaleTag(" BY_by "))
    assertEquals("kk", MedilyLocaleHelper.normalizeLocaleTag("kz"))
    assertNull(MedilyLocaleHelper.normalizeLocaleTag("de"))
    // saveLocale returns the tag it actually stored: an unknown tag becomes "en", and a region is
    // dropped.
    assertEquals("en", MedilyLocaleHelper.saveLocale(ctx, "xx"))
    assertEquals("ru", MedilyLocaleHelper.saveLocale(ctx, "ru_RU"))
    assertEquals("ru", MedilyLocaleHelper.getActiveLocaleTag(ctx))
  }

  @Test
  @Config(qualifiers = "ru")
  fun deviceLocaleIsUsedWithoutASavedTag() {
    assertEquals("ru", MedilyLocaleHelper.getActiveLocaleTag(ctx))
    // With no saved tag, localizedContext resolves strings from the device's Russian resources.
    assertEquals("Лекарство", MedilyLocaleHelper.localizedContext(ctx).getString(R.string.notif_default_med))
  }

  @Test
  fun notificationTextsFollowTheSavedLanguageAndChannelsAreRelabelled() {
    val channel = MedilySoundHelper.ensureChannel(ctx, "kalimba", null, false)
    MedilySoundHelper.ensureSystemPushChannels(ctx)
    // The channel is created while English is active, so its name joins the English channel label
    // with the sound name.
    assertEquals("Intake reminders · Kalimba", nm.getNotificationChannel(channel).name)

    MedilyLocaleHelper.saveLocale(ctx, "ru")
    // privacyMasked keeps the medicine out of the notification: the title is generic and the text
    // carries only the time.
    MedilyAlarmScheduler.postIntakeNotification(ctx, JSONObject().put("slotId", "s").put("privacyMasked", true).put("scheduledTime", "08:30"))
    val posted = shadowOf(nm).allNotifications.single()
    assertEquals("Напоминание о приёме", posted.extras.getCharSequence("android.title").toString())
    assertEquals("Запланированное напоминание на 08:30", posted.extras.getCharSequence("android.text").toString())
    assertEquals("Принято", posted.actions[0].title.toString())
    // The lock-screen public version carries the same generic title.
    assertEquals("Напоминание о приёме", posted.publicVersion.extras.getCharSequence("android.title").toString())

    MedilySoundHelper.refreshChannelLabels(ctx)
    // Relabelling renames the existing intake channel and the family channel to the saved
    // language.
    assertEquals("Напоминания о приёме · Калимба", nm.getNotificationChannel(channel).name)
    assertEquals("Семейные напоминания", nm.getNotificationChannel(MedilySoundHelper.CHANNEL_FAMILY_REMINDERS).name)
  }

  @Test
  fun channelIdsEncodeSoundAndVibration() {
    // The intake id is built from sound, vib/novib and a version suffix. An unknown sound falls
    // back to soft_chime.
    assertEquals("medily_intake_kalimba_novib_v4", MedilySoundHelper.channelIdFor("kalimba", null, false))
    assertEquals("medily_intake_soft_chime_vib_v4", MedilySoundHelper.channelIdFor("unknown", null, true))
    val system = MedilySoundHelper.channelIdFor("SYSTEM", " content://x ", true)
    // For SYSTEM, case and spaces around the sound and the URI do not change the id, which adds a
    // part after "system_".
    assertEquals(system, MedilySoundHelper.channelIdFor("system", "content://x", true))
    assertTrue(system.startsWith("medily_intake_system_"))
    // Push ids start with family or updates. The sound is trimmed and lowercased, and a null sound
    // becomes soft_chime.
    assertEquals("medily_family_silent_vib_v1", MedilySoundHelper.pushChannelIdFor(false, " silent ", null, true))
    assertEquals("medily_updates_soft_chime_novib_v1", MedilySoundHelper.pushChannelIdFor(true, null, null, false))
  }

  @Test
  fun channelsAreCreatedWithTheirSoundAndStaleSiblingsRemoved() {
    val silent = MedilySoundHelper.ensureChannel(ctx, "SILENT", null, false)
    // A SILENT channel is created with no sound.
    assertNull(nm.getNotificationChannel(silent).sound)
    val bell = nm.getNotificationChannel(MedilySoundHelper.ensureChannel(ctx, "BELL", null, true))
    assertEquals("android.resource://ru.dornerel.medily/${R.raw.medily_bell}", bell.sound.toString())
    assertEquals(NotificationManager.IMPORTANCE_HIGH, bell.importance)

    val first = MedilySoundHelper.ensureChannel(ctx, "SYSTEM", "content://a", true)
    val second = MedilySoundHelper.ensureChannel(ctx, "SYSTEM", "content://b", true)
    // Creating a channel for a new system URI deletes the channel for the previous URI.
    assertNull(nm.getNotificationChannel(first))
    assertEquals("content://b", nm.getNotificationChannel(second).sound.toString())
    // A blank URI resolves to the platform's default notification sound.
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), MedilySoundHelper.resolveSoundUri(ctx, "SYSTEM", " "))

    MedilySoundHelper.ensurePushChannel(ctx, false, "BELL", null, true)
    MedilySoundHelper.ensurePushChannel(ctx, false, "AURORA", null, true)
    val family = nm.notificationChannels.map { it.id }.filter { it.startsWith("medily_family_") }
    // The AURORA family channel replaces the BELL one, so only one family channel remains.
    assertEquals(listOf("medily_family_aurora_vib_v1"), family)
  }
}
