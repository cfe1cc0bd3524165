package ru.dornerel.medily.alarm

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists alarm state in app-private [SharedPreferences].
 *
 * ### Security model
 * - JSON payloads are sealed with **AES-256/GCM** using a key held inside the
 *   **Android Keystore**.
 * - Each ciphertext is prefixed with a version tag (`enc1:`) so it can be
 *   recognized on read; the preference key is bound as AAD, so the AES-GCM tag
 *   authenticates the payload and any tampering or swap fails decryption.
 *
 * ### Crash safety
 * - `prefs.edit().commit()` (sync) is used so fields are actually flushed to
 *   disk before the caller returns.
 */
object MedilyAlarmStore {
  private const val PREFS_NAME = "medily_native_alarms_v1"
  private const val KEY_ALARMS_JSON = "scheduled_alarms_json"
  private const val KEY_TEMPLATES_JSON = "recurring_templates_json"
  private const val KEY_PENDING_ACTIONS_JSON = "pending_actions_json"
  private const val KEY_FIRED_ALARMS_JSON = "fired_alarms_log_json"
  private const val KEY_JS_PLANNED_THROUGH_MS = "js_planned_through_ms"
  private const val KEY_JS_PLANNED_THROUGH_WALL = "js_planned_through_wall"
  private const val KEY_PUSH_SOUND_KEY = "push_sound_key"
  private const val KEY_PUSH_SYSTEM_SOUND_URI = "push_system_sound_uri"
  private const val KEY_PUSH_VIBRATION_ENABLED = "push_vibration_enabled"

  /** Maximum number of entries kept in the fired-alarm log. */
  private const val MAX_FIRED_ALARMS = 40

  private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
  private const val KEY_ALIAS = "medily_alarm_store_aes_v1"
  private const val GCM_TAG_BITS = 128
  private const val GCM_IV_LEN = 12
  private const val ENC_PREFIX = "enc1:"

  data class PushSoundPrefs(
    val soundKey: String,
    val systemSoundUri: String?,
    val vibrationEnabled: Boolean
  )

  // ─── Keystore / crypto ─────────────────────────────────────────────────

  /**
   * Returns `true` when the throwable (or any cause in its chain) indicates
   * that the stored ciphertext can never be decrypted again.
   *
   * Only these signals justify clearing the entry automatically; any other
   * failure is treated as transient and the stored data is left in place.
   */
  private fun isPermanentCryptoCorruption(t: Throwable?): Boolean {
    /**
     * Walks the whole cause chain, so an IllegalArgumentException wrapped anywhere, such as from
     * bad Base64 or the size check, also counts as permanent.
     */
    var current: Throwable? = t
    while (current != null) {
      when (current) {
        is AEADBadTagException,
        is KeyPermanentlyInvalidatedException,
        is BadPaddingException,
        is IllegalArgumentException -> return true
      }
      current = current.cause
    }
    return false
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  private fun getOrCreateKey(): SecretKey {
    // The AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
    val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
    val spec = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .setUserAuthenticationRequired(false)
      .build()
    keyGen.init(spec)
    return keyGen.generateKey()
  }

  private fun encryptString(plaintext: String, aadKey: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
    // The preference key is bound as AAD, so ciphertext copied under a different preference key
    // fails its tag check on read. AAD must be supplied before doFinal.
    cipher.updateAAD(aadKey.toByteArray(StandardCharsets.UTF_8))
    // Randomized encryption is required on the key, so the Keystore picks the IV and it is read
    // back here rather than passed in.
    val iv = cipher.iv
    val ciphertext = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))
    // Blob layout is IV || ciphertext+tag. For example, "[]" gives 12 + 2 + 16 = 30 bytes, which
    // is 40 Base64 characters after "enc1:".
    val blob = ByteArray(iv.size + ciphertext.size)
    iv.copyInto(blob, 0, 0, iv.size)
    ciphertext.copyInto(blob, iv.size, 0, ciphertext.size)
    return ENC_PREFIX + Base64.encodeToString(blob, Base64.NO_WRAP)
  }

  private fun decryptString(stored: String, aadKey: String): String {
    val blob = Base64.decode(stored.removePrefix(ENC_PREFIX), Base64.NO_WRAP)
    // Anything shorter than the 12-byte IV plus one byte fails here with IllegalArgumentException,
    // which is classed as permanent corruption and clears the entry.
    require(blob.size > GCM_IV_LEN) { "Corrupted encrypted alarm payload" }

    val iv = blob.copyOfRange(0, GCM_IV_LEN)
    val ct = blob.copyOfRange(GCM_IV_LEN, blob.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // Decryption must pass the stored IV explicitly, with the same 128-bit tag length used on
    // encrypt.
    cipher.init(
      Cipher.DECRYPT_MODE,
      getOrCreateKey(),
      GCMParameterSpec(GCM_TAG_BITS, iv)
    )
    cipher.updateAAD(aadKey.toByteArray(StandardCharsets.UTF_8))
    return String(cipher.doFinal(ct), StandardCharsets.UTF_8)
  }

  /**
   * Read one encrypted string array.
   *
   * Retries once after a short pause when decryption fails. Permanent
   * corruption clears the entry; any failure yields an empty JSON array so the
   * app does not crash, except that a transient one throws when
   * [throwOnTransientFailure] is set, so a caller that rewrites the entry keeps
   * the stored data. A legacy plaintext array is re-written encrypted.
   */
  private fun readEncryptedJson(context: Context, key: String, throwOnTransientFailure: Boolean = false): String {
    val p = prefs(context)
    val stored = p.getString(key, null) ?: return "[]"
    if (stored.startsWith(ENC_PREFIX)) {
      var lastFailure: Throwable? = null
      // Two attempts at most, with a 40 ms pause only after the first. A permanent error stops the
      // loop at once.
      for (attempt in 0 until 2) {
        try {
          return decryptString(stored, key)
        } catch (t: Throwable) {
          lastFailure = t
          if (isPermanentCryptoCorruption(t)) break
          if (attempt == 0) {
            try {
              Thread.sleep(40)
            } catch (_: InterruptedException) {
              // Restores the interrupt flag and gives up retrying instead of swallowing the
              // interrupt.
              Thread.currentThread().interrupt()
              break
            }
          }
        }
      }
      if (lastFailure != null && isPermanentCryptoCorruption(lastFailure)) {
        Log.w(
          "MedilyAlarmStore",
          "Unrecoverable crypto corruption for $key (${lastFailure.javaClass.simpleName}); clearing entry"
        )
        p.edit().remove(key).commit()
        return "[]"
      }
      Log.w(
        "MedilyAlarmStore",
        "Transient Keystore read error for $key (${lastFailure?.javaClass?.simpleName}); preserving stored data"
      )
      // A transient failure leaves the stored ciphertext in place and reports an empty array, or
      // throws when the caller would otherwise write its change over the unread data.
      if (throwOnTransientFailure) throw IllegalStateException("Alarm store entry $key unreadable", lastFailure)
      return "[]"
    }
    val legacy = stored.trim()
    // A plaintext value that looks like a JSON array is re-encrypted on a best-effort basis. If
    // that fails, the plaintext is still returned and stays stored as is.
    if (legacy.startsWith("[")) {
      try {
        writeEncryptedJson(context, key, legacy)
      } catch (_: Throwable) {}
      return legacy
    }
    // A value that is neither prefixed nor an array reads as empty but is not removed.
    return "[]"
  }

  private fun writeEncryptedJson(context: Context, key: String, json: String) {
    val payload = encryptString(json, key)
    prefs(context).edit().putString(key, payload).commit()
  }

  // ─── Scheduled alarms / templates / pending actions ────────────────────

  fun loadScheduledAlarms(context: Context): JSONArray {
    synchronized(this) {
      val raw = readEncryptedJson(context, KEY_ALARMS_JSON)
      return try {
        JSONArray(raw)
      } catch (_: Throwable) {
        JSONArray()
      }
    }
  }

  fun saveScheduledAlarms(context: Context, alarms: JSONArray) {
    synchronized(this) {
      writeEncryptedJson(context, KEY_ALARMS_JSON, alarms.toString())
    }
  }

  fun clearScheduledAlarms(context: Context): Boolean {
    synchronized(this) {
      // Removes the planning watermarks together with the alarms, so a watermark is never left
      // after the alarms it refers to are gone.
      return prefs(context).edit()
        .remove(KEY_ALARMS_JSON)
        .remove(KEY_JS_PLANNED_THROUGH_MS)
        .remove(KEY_JS_PLANNED_THROUGH_WALL)
        .commit()
    }
  }

  /** Stored planning watermark in epoch millis; `0` when never saved. */
  fun loadJsPlannedThroughMillis(context: Context): Long {
    synchronized(this) {
      return prefs(context).getLong(KEY_JS_PLANNED_THROUGH_MS, 0L)
    }
  }

  /** Stored wall-clock form of the planning watermark, if any. */
  fun loadJsPlannedThroughWall(context: Context): String? {
    synchronized(this) {
      return prefs(context).getString(KEY_JS_PLANNED_THROUGH_WALL, null)
    }
  }

  fun saveJsPlannedThroughMillis(context: Context, epochMillis: Long): Boolean {
    synchronized(this) {
      return prefs(context).edit()
        .putLong(KEY_JS_PLANNED_THROUGH_MS, epochMillis)
        .commit()
    }
  }

  fun saveJsPlannedThroughWall(context: Context, wallSpec: String?): Boolean {
    synchronized(this) {
      val edit = prefs(context).edit()
      // Null or blank removes the entry, so loadJsPlannedThroughWall returns either null or a
      // non-blank value.
      if (wallSpec.isNullOrBlank()) {
        edit.remove(KEY_JS_PLANNED_THROUGH_WALL)
      } else {
        edit.putString(KEY_JS_PLANNED_THROUGH_WALL, wallSpec)
      }
      return edit.commit()
    }
  }

  fun loadRecurringTemplates(context: Context): JSONArray {
    synchronized(this) {
      val raw = readEncryptedJson(context, KEY_TEMPLATES_JSON)
      return try {
        JSONArray(raw)
      } catch (_: Throwable) {
        JSONArray()
      }
    }
  }

  fun saveRecurringTemplates(context: Context, templates: JSONArray) {
    synchronized(this) {
      writeEncryptedJson(context, KEY_TEMPLATES_JSON, templates.toString())
    }
  }

  /** Clears persisted recurring templates. */
  fun clearRecurringTemplates(context: Context): Boolean {
    synchronized(this) {
      return prefs(context).edit().remove(KEY_TEMPLATES_JSON).commit()
    }
  }

  /**
   * Appends an action to the persistent queue.
   *
   * Idempotent for TAKE and SNOOZE: enqueued at most once per
   * `(action,slotId)` for TAKE, or `(action,slotId,newTimeHHmm)` for SNOOZE.
   * Returns `false` when a matching entry already exists.
   */
  fun appendPendingAction(context: Context, action: JSONObject): Boolean {
    return synchronized(this) {
      // Nested synchronized calls on this object re-enter the same lock, so the read-check-write
      // below happens as one step.
      val queue = loadPendingActions(context, throwOnTransientFailure = true)
      val actionType = action.optString("action", "")
      val slotId = action.optString("slotId", "")
      val newTime = action.optString("newTimeHHmm", "")

      // Blank slot ids and other action types are always appended without a duplicate check.
      if (slotId.isNotBlank() && (actionType == "TAKE" || actionType == "SNOOZE")) {
        for (i in 0 until queue.length()) {
          val existing = queue.optJSONObject(i) ?: continue
          if (existing.optString("action", "") != actionType) continue
          if (existing.optString("slotId", "") != slotId) continue
          // TAKE is rejected for any queued TAKE on the same slot. SNOOZE is rejected only when
          // newTimeHHmm also matches, so snoozing to a different time appends. A missing
          // newTimeHHmm compares as "" on both sides.
          when (actionType) {
            "TAKE" -> return@synchronized false
            "SNOOZE" -> {
              if (existing.optString("newTimeHHmm", "") == newTime) {
                return@synchronized false
              }
            }
          }
        }
      }

      queue.put(action)
      writeEncryptedJson(context, KEY_PENDING_ACTIONS_JSON, queue.toString())
      true
    }
  }

  fun peekPendingActions(context: Context): String? {
    synchronized(this) {
      return readEncryptedJson(context, KEY_PENDING_ACTIONS_JSON)
    }
  }

  fun loadPendingActions(context: Context, throwOnTransientFailure: Boolean = false): JSONArray {
    synchronized(this) {
      val raw = readEncryptedJson(context, KEY_PENDING_ACTIONS_JSON, throwOnTransientFailure)
      return try {
        JSONArray(raw)
      } catch (_: Throwable) {
        JSONArray()
      }
    }
  }

  /** Occurrence keys with a persistent TAKE/SNOOZE marker. */
  fun getActedOccurrenceKeys(context: Context): Set<String> {
    synchronized(this) {
      val queue = loadPendingActions(context)
      // Each action can add up to two keys: its slotId and a "medicationId|dateIso|scheduledTime"
      // key.
      val keys = HashSet<String>(queue.length() * 2)
      for (i in 0 until queue.length()) {
        val item = queue.optJSONObject(i) ?: continue
        val actionType = item.optString("action", "")
        if (actionType != "TAKE" && actionType != "SNOOZE") continue
        val slotId = item.optString("slotId", "")
        if (slotId.isNotBlank()) {
          keys.add(slotId)
        }
        val medId = item.optString("medicationId", "")
        val dateIso = item.optString("dateIso", "")
        val scheduledTime = item.optString("scheduledTime", "")
        if (medId.isNotBlank() && dateIso.isNotBlank() && scheduledTime.isNotBlank()) {
          keys.add("$medId|$dateIso|$scheduledTime")
        }
      }
      return keys
    }
  }

  fun savePushSoundPrefs(
    context: Context,
    soundKey: String?,
    systemSoundUri: String?,
    vibrationEnabled: Boolean
  ) {
    synchronized(this) {
      // Locale.ROOT keeps upper-casing independent of the device locale. For example, " soft_chime
      // " becomes "SOFT_CHIME", and null or blank falls back to "SOFT_CHIME".
      val normalizedSoundKey = soundKey?.trim()?.uppercase(Locale.ROOT)?.ifEmpty { "SOFT_CHIME" } ?: "SOFT_CHIME"
      val normalizedSystemSoundUri = systemSoundUri?.trim()?.ifEmpty { null }
      val edit = prefs(context).edit()
        .putString(KEY_PUSH_SOUND_KEY, normalizedSoundKey)
        .putBoolean(KEY_PUSH_VIBRATION_ENABLED, vibrationEnabled)
      if (normalizedSystemSoundUri != null) {
        edit.putString(KEY_PUSH_SYSTEM_SOUND_URI, normalizedSystemSoundUri)
      } else {
        edit.remove(KEY_PUSH_SYSTEM_SOUND_URI)
      }
      edit.commit()
    }
  }

  fun loadPushSoundPrefs(context: Context): PushSoundPrefs {
    synchronized(this) {
      val p = prefs(context)
      // Normalizes again on read, so stored values come back in the same form that save produces.
      val soundKey = p.getString(KEY_PUSH_SOUND_KEY, null)?.trim()?.uppercase(Locale.ROOT)?.ifEmpty { "SOFT_CHIME" } ?: "SOFT_CHIME"
      val systemSoundUri = p.getString(KEY_PUSH_SYSTEM_SOUND_URI, null)?.trim()?.ifEmpty { null }
      // Vibration defaults to enabled when it has never been saved.
      val vibrationEnabled = p.getBoolean(KEY_PUSH_VIBRATION_ENABLED, true)
      return PushSoundPrefs(soundKey, systemSoundUri, vibrationEnabled)
    }
  }

  fun removePendingActionById(context: Context, actionId: String) {
    if (actionId.isBlank()) return
    synchronized(this) {
      val source = loadPendingActions(context, throwOnTransientFailure = true)
      val next = JSONArray()
      for (i in 0 until source.length()) {
        // Non-object entries are dropped along with the matching id. The queue is rewritten even
        // when nothing matched.
        val item = source.optJSONObject(i) ?: continue
        if (item.optString("actionId", "") != actionId) {
          next.put(item)
        }
      }
      writeEncryptedJson(context, KEY_PENDING_ACTIONS_JSON, next.toString())
    }
  }

  fun clearPendingActions(context: Context) {
    synchronized(this) {
      prefs(context).edit().remove(KEY_PENDING_ACTIONS_JSON).commit()
    }
  }

  // ─── Fired alarm history ───────────────────────────────────────────────

  /**
   * Prepends a fired-alarm event to a bounded log of at most
   * [MAX_FIRED_ALARMS] entries (newest first).
   *
   * Blank slot ids and the test preview slot are ignored. Older entries with
   * the same `slotId` and `isRepeat` fired within 60 seconds of this one are
   * dropped as near-duplicates.
   */
  fun appendFiredAlarm(context: Context, alarm: JSONObject) {
    val slotId = alarm.optString("slotId", "").trim()
    if (slotId.isBlank() || slotId == "test_preview_slot") return
    // The timestamp is taken before the lock is acquired, so it is the call time, not the write
    // time.
    val firedAtMs = System.currentTimeMillis()
    val isRepeat = alarm.optBoolean("isRepeat", false)
    synchronized(this) {
      val existing = readEncryptedJson(context, KEY_FIRED_ALARMS_JSON, throwOnTransientFailure = true)
      val log = try { JSONArray(existing) } catch (_: Throwable) { JSONArray() }
      val entry = JSONObject().apply {
        put("slotId", slotId)
        put("medicationId", alarm.optString("medicationId", ""))
        put("medicationName", alarm.optString("medicationName", ""))
        put("doseLabel", alarm.optString("doseLabel", ""))
        put("memberName", alarm.optString("memberName", ""))
        // Prefer `originScheduledTime` when present.
        put(
          "scheduledTime",
          alarm.optString("originScheduledTime", alarm.optString("scheduledTime", ""))
        )
        put("isRepeat", isRepeat)
        put("firedAtMs", firedAtMs)
      }
      // Drop older near-duplicates (same slotId + same isRepeat + within 60s).
      val filtered = buildList {
        add(entry)
        // Starts at 1 to count the new entry, so the log holds at most MAX_FIRED_ALARMS in total.
        var copied = 1
        for (i in 0 until log.length()) {
          if (copied >= MAX_FIRED_ALARMS) break
          // Non-object entries are skipped and do not count toward the limit.
          val prev = log.optJSONObject(i) ?: continue
          val prevSlot = prev.optString("slotId", "")
          val prevRepeat = prev.optBoolean("isRepeat", false)
          val prevAt = prev.optLong("firedAtMs", 0L)
          val nearDup = prevSlot == slotId &&
            prevRepeat == isRepeat &&
            abs(firedAtMs - prevAt) < 60_000L
          if (!nearDup) {
            add(prev)
            copied++
          }
        }
      }
      val out = JSONArray()
      filtered.forEach { out.put(it) }
      writeEncryptedJson(context, KEY_FIRED_ALARMS_JSON, out.toString())
    }
  }

  /** Returns the current fired-alarm log and clears it. */
  fun drainFiredAlarms(context: Context): String? {
    synchronized(this) {
      // Reading and removing happen under one lock, so an append cannot land between them and be
      // lost.
      val raw = readEncryptedJson(context, KEY_FIRED_ALARMS_JSON, throwOnTransientFailure = true)
      prefs(context).edit().remove(KEY_FIRED_ALARMS_JSON).commit()
      return raw
    }
  }

  /**
   * Full local wipe.
   *
   * Clears all stored preferences and deletes the AES-GCM key from the
   * Android Keystore, so ciphertext encrypted with the previous key can no
   * longer be decrypted.
   */
  fun wipeAllAndRotateKey(context: Context) {
    synchronized(this) {
      prefs(context).edit().clear().commit()
      // Prefs are cleared first. The next write creates a fresh key through getOrCreateKey.
      deleteKeystoreKey()
    }
  }

  private fun deleteKeystoreKey() {
    try {
      val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
      if (keyStore.containsAlias(KEY_ALIAS)) {
        keyStore.deleteEntry(KEY_ALIAS)
      }
    } catch (_: Throwable) {
      // Alias already absent or Keystore unavailable — prefs are cleared either way.
    }
  }
}
