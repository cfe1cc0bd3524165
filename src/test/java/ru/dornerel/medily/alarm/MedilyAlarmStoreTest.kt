/*
 * Tests the encrypted preferences store that holds scheduled alarms, templates, pending actions
 * and the fired-alarm log. Values are sealed with a key from the Android keystore and stored with
 * an "enc1:" prefix. Loads reseal plaintext they find and clear entries that fail to open. The
 * tests read the raw preferences directly to see what was written. A keystore load-failure counter
 * drives the failure case, where mutating calls must throw rather than overwrite data.
 */
package ru.dornerel.medily.alarm

import android.content.Context
import java.security.KeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.device.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class MedilyAlarmStoreTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  /**
   * Same preferences file the store uses, opened directly to inspect the raw sealed strings.
   */
  private val prefs = ctx.getSharedPreferences("medily_native_alarms_v1", Context.MODE_PRIVATE)

  /**
   * newTimeHHmm is set only when given, so SNOOZE actions for different times stay distinct.
   */
  private fun action(type: String, slot: String, time: String? = null) =
    JSONObject().put("action", type).put("slotId", slot).apply { if (time != null) put("newTimeHHmm", time) }

  @Test
  fun alarmsAreSealedWithTheKeyAndBoundToTheirEntry() {
    val alarms = JSONArray().put(JSONObject().put("slotId", "s1"))
    MedilyAlarmStore.saveScheduledAlarms(ctx, alarms)
    val sealed = prefs.getString("scheduled_alarms_json", null)!!
    assertTrue(sealed.startsWith("enc1:"))
    // The slot id must not appear in the stored text.
    assertFalse(sealed.contains("s1"))
    assertEquals(alarms.toString(), MedilyAlarmStore.loadScheduledAlarms(ctx).toString())

    // Ciphertext moved under another entry fails its authentication and that entry is cleared.
    prefs.edit().putString("recurring_templates_json", sealed).commit()
    // Because the ciphertext was sealed for a different entry, the load gives an empty array and
    // removes the key.
    assertEquals(0, MedilyAlarmStore.loadRecurringTemplates(ctx).length())
    assertFalse(prefs.contains("recurring_templates_json"))
  }

  @Test
  fun legacyPlaintextIsResealedAndCorruptEntriesCleared() {
    // An unprefixed JSON array, as plaintext storage would hold it.
    prefs.edit().putString("pending_actions_json", """[{"action":"TAKE","slotId":"a"}]""").commit()
    assertEquals(1, MedilyAlarmStore.loadPendingActions(ctx).length())
    // Reading it rewrites the entry in sealed form.
    assertTrue(prefs.getString("pending_actions_json", null)!!.startsWith("enc1:"))

    // The prefix is right but the payload does not open, so draining returns the string "[]".
    prefs.edit().putString("fired_alarms_log_json", "enc1:AAAA").commit()
    assertEquals("[]", MedilyAlarmStore.drainFiredAlarms(ctx))
    // The payload after the prefix cannot be decoded at all; the load still gives empty and the
    // entry is removed.
    prefs.edit().putString("scheduled_alarms_json", "enc1:%%%").commit()
    assertEquals(0, MedilyAlarmStore.loadScheduledAlarms(ctx).length())
    assertFalse(prefs.contains("scheduled_alarms_json"))
  }

  @Test
  fun takeAndSnoozeActionsAreQueuedOnce() {
    assertTrue(MedilyAlarmStore.appendPendingAction(ctx, action("TAKE", "a")))
    // A second TAKE for the same slot is refused.
    assertFalse(MedilyAlarmStore.appendPendingAction(ctx, action("TAKE", "a")))
    assertTrue(MedilyAlarmStore.appendPendingAction(ctx, action("SNOOZE", "a", "10:15")))
    // SNOOZE is deduplicated on slot plus new time, so 10:30 is still accepted below.
    assertFalse(MedilyAlarmStore.appendPendingAction(ctx, action("SNOOZE", "a", "10:15")))
    assertTrue(MedilyAlarmStore.appendPendingAction(ctx, action("SNOOZE", "a", "10:30")))
    // Other action types are appended every time. That gives 5 in total: TAKE, two SNOOZEs and two
    // OTHERs.
    assertTrue(MedilyAlarmStore.appendPendingAction(ctx, action("OTHER", "a")))
    assertTrue(MedilyAlarmStore.appendPendingAction(ctx, action("OTHER", "a")))
    assertEquals(5, MedilyAlarmStore.loadPendingActions(ctx).length())
    // Acted keys form a set of slot ids, so slot "a" appears once.
    assertEquals(setOf("a"), MedilyAlarmStore.getActedOccurrenceKeys(ctx))
  }

  @Test
  fun aTransientKeystoreFailureLeavesTheQueueAndTheFiredLogStored() {
    MedilyAlarmStore.appendPendingAction(ctx, action("TAKE", "a").put("actionId", "1"))
    MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "s1"))
    // Both read attempts fail; the write after them would succeed.
    val busy = listOf<() -> Unit>(
      { MedilyAlarmStore.appendPendingAction(ctx, action("TAKE", "b")) },
      { MedilyAlarmStore.removePendingActionById(ctx, "2") },
      { MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "s2")) },
      { MedilyAlarmStore.drainFiredAlarms(ctx) },
    )
    // With 2 load failures queued, each mutating call throws IllegalStateException instead of
    // writing over data it could not read.
    for (call in busy) {
      AndroidKeyStoreProvider.failNextLoads = 2
      assertThrows(IllegalStateException::class.java) { call() }
    }
    AndroidKeyStoreProvider.failNextLoads = 2
    // A plain load under the same failure returns empty. The calls after it show that nothing
    // stored was lost: "a" is still acted on, and the log holds only s1.
    assertEquals(0, MedilyAlarmStore.loadPendingActions(ctx).length())
    assertEquals(setOf("a"), MedilyAlarmStore.getActedOccurrenceKeys(ctx))
    assertEquals(listOf("s1"), JSONArray(MedilyAlarmStore.drainFiredAlarms(ctx)).let { log -> (0 until log.length()).map { log.getJSONObject(it).getString("slotId") } })
  }

  @Test
  fun firedLogIsNewestFirstWithoutNearDuplicatesAndCappedAt40() {
    for (i in 1..45) MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "s$i"))
    // The same plain slot right after itself is not added again.
    MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "s45"))
    // A repeat of the same slot is kept as its own entry.
    MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "s45").put("isRepeat", true))
    // The preview slot is not logged.
    MedilyAlarmStore.appendFiredAlarm(ctx, JSONObject().put("slotId", "test_preview_slot"))

    val log = JSONArray(MedilyAlarmStore.drainFiredAlarms(ctx))
    assertEquals(40, log.length())
    // Newest first, with the repeat on top. 45 distinct slots plus the repeat are cut to 40,
    // dropping the oldest.
    assertEquals(listOf("s45", "s45", "s44"), (0..2).map { log.getJSONObject(it).getString("slotId") })
    assertEquals(listOf(true, false), (0..1).map { log.getJSONObject(it).getBoolean("isRepeat") })
  }

  @Test
  fun wipeClearsEverythingAndRotatesTheKey() {
    MedilyAlarmStore.saveScheduledAlarms(ctx, JSONArray().put(1))
    val before = prefs.getString("scheduled_alarms_json", null)
    MedilyAlarmStore.wipeAllAndRotateKey(ctx)
    assertTrue(prefs.all.isEmpty())
    // Wiping clears every preference and deletes the keystore alias.
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("medily_alarm_store_aes_v1"))

    prefs.edit().putString("scheduled_alarms_json", before).commit()
    // The old ciphertext, put back, no longer opens under the new key, so the load gives empty.
    assertEquals(0, MedilyAlarmStore.loadScheduledAlarms(ctx).length())
    MedilyAlarmStore.saveScheduledAlarms(ctx, JSONArray().put(1))
    assertNotEquals(before, prefs.getString("scheduled_alarms_json", null))
  }
}
