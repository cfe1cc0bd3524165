/*
 * Exposes a React Native bridge module for medication reminders. It reports device capabilities,
 * opens system and vendor settings screens, and passes alarm scheduling, queue and channel calls
 * through to MedilyAlarmScheduler, MedilyAlarmStore and MedilySoundHelper. It also runs the system
 * ringtone picker and verifies a downloaded APK before it is installed. Most methods resolve their
 * promise with true, false, null or a fallback value rather than rejecting. Two pieces of state
 * are shared: the single pending ringtone promise, which links pickSystemSound to the
 * activity-result listener, and a static context that lets emitEventToJs reach whichever module
 * instance was created most recently.
 */
package ru.dornerel.medily.alarm

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Нативный RN-модуль Medily: напоминания, системные звуки, каналы уведомлений,
 * переходы в настройки и проверка целостности APK.
 */
class MedilyAlarmModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    /**
     * Holds the promise of the one ringtone-picker request still in flight. pickSystemSound sets
     * it, and the activity listener or invalidate clears it, so at most one picker result is ever
     * waiting.
     */
    private var pendingRingtonePromise: Promise? = null

    /**
     * Turns the picker's activity result into a JS value. The promise resolves with null if the
     * user cancels, if there is no data or if no URI comes back; otherwise it resolves with a map
     * of the URI string and a display title.
     */
    private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Results for other request codes belong to other components sharing this listener
            // chain, so they are ignored.
            if (requestCode != REQ_RINGTONE_PICKER) return
            val pending = pendingRingtonePromise ?: return
            // Clears the field before resolving, so a repeated or late result cannot resolve the
            // same promise twice.
            pendingRingtonePromise = null
            if (resultCode != Activity.RESULT_OK || data == null) {
                pending.resolve(null)
                return
            }
            // From API 33 the typed getParcelableExtra overload is used; older releases only have
            // the deprecated untyped form.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            }
            if (uri == null) {
                pending.resolve(null)
                return
            }
            // Постоянное право чтения выбранного URI (не все URI его выдают).
            try {
                // A SecurityException is thrown when the provider offers no persistable grant. It
                // is swallowed so that the pick still succeeds; the URI is just not kept readable
                // across restarts.
                reactCtx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) {
            }
            // If the ringtone cannot be loaded or its title lookup throws, the fixed fallback
            // label after the elvis is used.
            val title = try {
                RingtoneManager.getRingtone(reactCtx, uri)?.getTitle(reactCtx)
            } catch (_: Throwable) {
                null
            } ?: "Системный звук"
            pending.resolve(
                Arguments.createMap().apply {
                    putString("uri", uri.toString())
                    putString("title", title)
                },
            )
        }
    }

    /**
     * Each new module instance takes over the static activeContext, so events are sent through the
     * latest React context. Notification channels are ensured as soon as the module exists.
     */
    init {
        activeContext = reactCtx
        reactCtx.addActivityEventListener(activityListener)
        MedilySoundHelper.ensureSystemPushChannels(reactCtx)
    }

    /**
     * JS looks the module up under this name, so changing it breaks every JS call site.
     */
    override fun getName(): String = "MedilyAlarm"

    /**
     * Runs when the React instance is torn down. It detaches the listener, releases any waiting
     * picker promise with null so the JS side is not left hanging, and stops sound preview.
     */
    override fun invalidate() {
        super.invalidate()
        try {
            reactCtx.removeActivityEventListener(activityListener)
        } catch (_: Throwable) {
        }
        pendingRingtonePromise?.resolve(null)
        pendingRingtonePromise = null
        // Clears the static context only if it still points to this instance, so a newer module
        // that already replaced it keeps emitting events.
        if (activeContext === reactCtx) activeContext = null
        MedilySoundHelper.stopPreview()
    }

    // ---------------------------------------------------------------- capabilities

    @ReactMethod
    fun getCapabilities(promise: Promise) {
        // Builds a one-shot snapshot of the permission and device state. For each check that calls
        // the platform directly, a thrown exception reports the permissive value (true, or false
        // for DND). Channels are ensured first, so the disabled-channel list reflects channels
        // that exist.
        MedilySoundHelper.ensureSystemPushChannels(reactCtx)
        val notificationsEnabled = try {
            NotificationManagerCompat.from(reactCtx).areNotificationsEnabled()
        } catch (_: Throwable) {
            true
        }
        val batteryExempt = try {
            val pm = reactCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isIgnoringBatteryOptimizations(reactCtx.packageName) ?: true
        } catch (_: Throwable) {
            true
        }
        val canInstallApk = try {
            // canRequestPackageInstalls exists only from API 26. Before that, installing from
            // unknown sources was not a per-app permission, so the capability is reported as true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactCtx.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
        } catch (_: Throwable) {
            true
        }
        val dndActive = try {
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // A missing NotificationManager counts as INTERRUPTION_FILTER_ALL, which means DND is
            // reported as off.
            val filter = nm?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL
            // Only ALL (nothing filtered) and UNKNOWN count as not in DND. For example, PRIORITY,
            // ALARMS and NONE all give dndActive = true.
            filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        } catch (_: Throwable) {
            false
        }
        val disabledChannels = MedilySoundHelper.getDisabledCriticalChannels(reactCtx)
        val map = Arguments.createMap().apply {
            putBoolean("notificationsEnabled", notificationsEnabled)
            putBoolean("canScheduleExactAlarms", MedilyAlarmScheduler.canScheduleExactAlarms(reactCtx))
            putBoolean("canUseFullScreenIntent", MedilyAlarmScheduler.canUseFullScreenIntent(reactCtx))
            putBoolean("isIgnoringBatteryOptimizations", batteryExempt)
            putBoolean("canRequestPackageInstalls", canInstallApk)
            putBoolean("dndActive", dndActive)
            // Build.MANUFACTURER is declared as a platform type, so null is mapped to an empty
            // string before it crosses the bridge.
            putString("manufacturer", Build.MANUFACTURER ?: "")
            putInt("sdkInt", Build.VERSION.SDK_INT)
            val arr = Arguments.createArray()
            for (ch in disabledChannels) arr.pushString(ch)
            putArray("disabledChannels", arr)
            val supported = Arguments.createArray()
            for (s in MedilySoundHelper.SUPPORTED_BUILT_IN_SOUNDS) supported.pushString(s)
            putArray("supportedBuiltInSounds", supported)
        }
        promise.resolve(map)
    }

    /**
     * From API 31 this opens the exact-alarm permission screen for this package; earlier releases
     * have no such screen, so the app details page is shown instead. Resolves false if
     * startActivity throws.
     */
    @ReactMethod
    fun openExactAlarmSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    // The bridge context is an application context, not an Activity, so starting
                    // an activity from it requires NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            }
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * The per-app full-screen-intent toggle exists only from API 34. Lower levels fall back to the
     * app details screen.
     */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            }
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * Opens the general battery-optimization list, which has no package data. If that screen
     * cannot be started, the promise resolves with the result of the app details fallback.
     */
    @ReactMethod
    fun openBatteryOptimizationSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactCtx.startActivity(intent)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(openAppDetailsFallback())
        }
    }

    /**
     * The per-app unknown-sources screen exists from API 26. Below that, and if the start fails,
     * the promise carries the result of openAppDetailsFallback.
     */
    @ReactMethod
    fun openUnknownSourcesSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
                promise.resolve(true)
            } else {
                promise.resolve(openAppDetailsFallback())
            }
        } catch (_: Throwable) {
            promise.resolve(openAppDetailsFallback())
        }
    }

    /**
     * Last-resort navigation shared by several openers: it opens this package's app details page
     * and returns whether startActivity succeeded without throwing.
     */
    private fun openAppDetailsFallback(): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${reactCtx.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactCtx.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Chooses the most specific screen available. With API 26+ and a non-blank channel id it opens
     * that channel's settings; with API 26+ and a null or blank id it opens the app's notification
     * settings; otherwise it opens app details. For example, channelId "  " trims to empty and
     * goes to app-level settings.
     */
    @ReactMethod
    fun openNotificationSettings(channelId: String?, promise: Promise) {
        try {
            val requestedChannel = channelId?.trim().orEmpty()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestedChannel.isNotEmpty()) {
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, reactCtx.packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, requestedChannel)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, reactCtx.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${reactCtx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactCtx.startActivity(intent)
            }
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(openAppDetailsFallback())
        }
    }

    @ReactMethod
    fun openOemAutoStartSettings(promise: Promise) {
        // Lowercased with Locale.ROOT so that matching does not depend on the device locale.
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        val candidates = mutableListOf<Intent>()
        // Matching is by substring, and only the first matching branch adds candidates; an
        // unmatched manufacturer leaves the list empty and goes straight to the fallback.
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
            candidates += Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                putExtra("extra_pkgname", reactCtx.packageName)
            }
            candidates += Intent().apply {
                component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            }
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            candidates += Intent().apply {
                component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
        } else if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
            candidates += Intent().apply {
                component = ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
            }
            candidates += Intent().apply {
                component = ComponentName(
                    "com.oplus.battery",
                    "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"
                )
            }
        } else if (manufacturer.contains("vivo")) {
            candidates += Intent().apply {
                component = ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            }
        }
        // Candidates are tried in the order they were added. The first one that resolves to an
        // installed activity is started, and the method returns without trying the rest.
        for (candidate in candidates) {
            try {
                candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // resolveActivity avoids starting a component that is absent on this firmware. A
                // security or start failure is caught and the next candidate is tried.
                if (candidate.resolveActivity(reactCtx.packageManager) != null) {
                    reactCtx.startActivity(candidate)
                    promise.resolve(true)
                    return
                }
            } catch (_: Throwable) {
            }
        }
        // Reached when the list is empty, nothing resolved, or every start threw.
        promise.resolve(openAppDetailsFallback())
    }

    // ---------------------------------------------------------------- schedule

    @ReactMethod
    fun scheduleAlarms(alarmsJson: String, promise: Promise) {
        // A horizon of 0 is passed, which is the same value scheduleAlarmsWithHorizon uses for an
        // invalid bound. The scheduler's result is returned to JS unchanged.
        try {
            val resp = MedilyAlarmScheduler.scheduleAll(reactCtx, alarmsJson, 0L)
            promise.resolve(resp)
        } catch (t: Throwable) {
            promise.reject("ALARM_SCHEDULE_ERROR", t.message, t)
        }
    }

    /**
     * JS numbers arrive as Double, so the horizon in epoch milliseconds is checked before
     * conversion.
     */
    @ReactMethod
    fun scheduleAlarmsWithHorizon(alarmsJson: String, jsPlannedThroughMillis: Double, promise: Promise) {
        try {
            // Некорректная или неположительная граница → 0.
            val plannedThroughMillis = if (jsPlannedThroughMillis.isFinite() && jsPlannedThroughMillis > 0.0)
                // For example, NaN, Infinity or -5.0 become 0, and 1.7e12 becomes 1700000000000
                // (any fraction is truncated).
                jsPlannedThroughMillis.toLong() else 0L
            val resp = MedilyAlarmScheduler.scheduleAll(reactCtx, alarmsJson, plannedThroughMillis)
            promise.resolve(resp)
        } catch (t: Throwable) {
            promise.reject("ALARM_SCHEDULE_ERROR", t.message, t)
        }
    }

    /**
     * Unlike the queue methods, scheduling and cancel failures reject, so JS can tell a failure
     * apart from an empty result.
     */
    @ReactMethod
    fun cancelAllAlarms(promise: Promise) {
        try {
            MedilyAlarmScheduler.cancelAll(reactCtx)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("ALARM_CANCEL_ERROR", t.message, t)
        }
    }

    // ---------------------------------------------------------------- queues

    @ReactMethod
    fun drainFiredAlarms(promise: Promise) {
        // A JSON array string is returned. On any failure the literal empty array "[]" is
        // returned, so JS can always parse the result.
        try {
            promise.resolve(MedilyAlarmStore.drainFiredAlarms(reactCtx))
        } catch (_: Throwable) {
            promise.resolve("[]")
        }
    }

    /**
     * Despite the name, actions stay stored until each one is acknowledged, so an action survives
     * a JS crash between reading and handling it.
     */
    @ReactMethod
    fun drainPendingActions(promise: Promise) {
        try {
            // Чтение без удаления; удаление — через ackPendingAction.
            promise.resolve(MedilyAlarmStore.peekPendingActions(reactCtx))
        } catch (_: Throwable) {
            promise.resolve("[]")
        }
    }

    /**
     * Called once per handled action id, after the action has been processed.
     */
    @ReactMethod
    fun ackPendingAction(actionId: String, promise: Promise) {
        try {
            MedilyAlarmStore.removePendingActionById(reactCtx, actionId)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * Resolves false instead of rejecting when the store throws.
     */
    @ReactMethod
    fun clearPendingActions(promise: Promise) {
        try {
            MedilyAlarmStore.clearPendingActions(reactCtx)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * Nullable slot details are turned into empty strings before they are passed to the scheduler,
     * whose parameters take non-null strings.
     */
    @ReactMethod
    fun dismissNotificationsForSlot(
        slotId: String,
        medId: String?,
        dateIso: String?,
        scheduledTime: String?,
        promise: Promise,
    ) {
        try {
            MedilyAlarmScheduler.dismissSlotNotifications(
                reactCtx,
                slotId,
                medId.orEmpty(),
                dateIso.orEmpty(),
                scheduledTime.orEmpty(),
            )
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    // ---------------------------------------------------------------- sounds

    @ReactMethod
    fun listSystemSounds(promise: Promise) {
        // Чтение каталога системных звуков — в отдельном потоке.
        Thread { resolveSystemSounds(this, promise) }.start()
    }

    /**
     * Resolves null at once when no Activity is in the foreground, because startActivityForResult
     * needs one.
     */
    @ReactMethod
    fun pickSystemSound(currentUri: String?, promise: Promise) {
        val activity = reactCtx.currentActivity
        if (activity == null) {
            promise.resolve(null)
            return
        }
        try {
            // Предыдущий незавершённый выбор закрываем пустым результатом.
            pendingRingtonePromise?.resolve(null)
            // Stored before the picker starts, so the activity listener can find the promise when
            // the result arrives.
            pendingRingtonePromise = promise
            // A blank or null current URI falls back to the default notification sound, which is
            // shown as preselected.
            val existing = currentUri?.trim()?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Silent is hidden and Default is shown, so a successful pick always returns a real
            // sound URI or the default URI.
            val baseIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук из библиотеки телефона")
                putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
            }
            // Only ActivityNotFoundException triggers a retry. Any other failure reaches the outer
            // catch, which clears the pending promise and rejects.
            try {
                activity.startActivityForResult(baseIntent, REQ_RINGTONE_PICKER)
            } catch (activityNotFound: ActivityNotFoundException) {
                // Нет пикера для TYPE_NOTIFICATION — повторяем с TYPE_ALL.
                val fallback = baseIntent.apply {
                    // apply changes the same Intent object, so the retry is baseIntent with only
                    // the ringtone type replaced; the other extras are kept.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                }
                activity.startActivityForResult(fallback, REQ_RINGTONE_PICKER)
            }
        } catch (t: Throwable) {
            // Cleared so that a later activity result cannot resolve a promise that has already
            // been rejected.
            pendingRingtonePromise = null
            promise.reject("RINGTONE_PICKER_ERROR", t.message, t)
        }
    }

    /**
     * Playback is delegated to the helper. The result only tells whether starting the preview
     * threw.
     */
    @ReactMethod
    fun previewSound(soundKey: String, systemUri: String?, promise: Promise) {
        try {
            MedilySoundHelper.playPreview(reactCtx, soundKey, systemUri)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * There is no promise, so JS gets no completion signal. invalidate also calls this on
     * teardown.
     */
    @ReactMethod
    fun stopSoundPreview() {
        MedilySoundHelper.stopPreview()
    }

    // ---------------------------------------------------------------- channels + recurring + debug

    @ReactMethod
    fun configurePushChannels(soundKey: String, systemUri: String?, vibrationEnabled: Boolean, promise: Promise) {
        // The helper returns the two channel ids as a pair, which are destructured in order as
        // family and updates.
        try {
            val (family, updates) = MedilySoundHelper.configurePushSoundChannels(
                reactCtx,
                soundKey,
                systemUri,
                vibrationEnabled,
            )
            val map = Arguments.createMap().apply {
                putString("familyChannelId", family)
                putString("updatesChannelId", updates)
                // Echoes a normalized key: trimmed and upper-cased, with blank input becoming
                // SOFT_CHIME. For example, " soft_chime " becomes SOFT_CHIME. The helper receives
                // the raw soundKey.
                putString("soundKey", soundKey.trim().uppercase(Locale.ROOT).ifEmpty { "SOFT_CHIME" })
            }
            promise.resolve(map)
        } catch (t: Throwable) {
            promise.reject("PUSH_CHANNEL_ERROR", t.message, t)
        }
    }

    /**
     * Resolves with whatever the scheduler returns for saving templates and ensuring its worker.
     */
    @ReactMethod
    fun saveRecurringAlarmTemplates(templatesJson: String, promise: Promise) {
        try {
            promise.resolve(
                MedilyAlarmScheduler.saveRecurringTemplatesAndEnsureWorker(
                    reactCtx,
                    templatesJson,
                )
            )
        } catch (t: Throwable) {
            promise.reject("ALARM_TEMPLATE_ERROR", t.message, t)
        }
    }

    /**
     * Resolves false instead of rejecting when dismissal throws.
     */
    @ReactMethod
    fun dismissNotificationsByChannel(channelId: String, promise: Promise) {
        try {
            MedilyAlarmScheduler.dismissNotificationsByChannel(reactCtx, channelId)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw, which rejects with TEST_NOTIF_ERROR.
     * The false flag separates this from showTestIntakeBanner, which passes true.
     */
    @ReactMethod
    fun sendTestIntakeNotification(payloadJson: String, promise: Promise) {
        try {
            val payload = JSONObject(payloadJson)
            MedilyAlarmScheduler.postIntakeNotification(reactCtx, payload, false)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("TEST_NOTIF_ERROR", t.message, t)
        }
    }

    /**
     * Same as the test notification but passes true to postIntakeNotification; only the flag and
     * the error code differ.
     */
    @ReactMethod
    fun showTestIntakeBanner(payloadJson: String, promise: Promise) {
        try {
            val payload = JSONObject(payloadJson)
            MedilyAlarmScheduler.postIntakeNotification(reactCtx, payload, true)
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("TEST_BANNER_ERROR", t.message, t)
        }
    }

    // ---------------------------------------------------------------- APK integrity

    @ReactMethod
    fun verifyApkIntegrity(fileUri: String, expectedSha256: String?, expectedSignerSha256: String?, promise: Promise) {
        // Хэширование APK выполняется в отдельном потоке.
        Thread {
            // The worker thread resolves the promise itself. Each call starts a new thread, and
            // concurrent checks share no state.
            runApkIntegrityCheck(fileUri, expectedSha256, expectedSignerSha256, this, promise)
        }.start()
    }

    /**
     * Returns one uppercase, colon-separated SHA-256 fingerprint per signing certificate, or an
     * empty list when no signature data is present.
     */
    private fun extractSignerSha256List(pkgInfo: PackageInfo): List<String> {
        // From API 28, signingInfo is used and apkContentsSigners gives the certificates the APK
        // is signed with; older releases only fill the deprecated signatures array, which requires
        // GET_SIGNATURES.
        val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = pkgInfo.signingInfo ?: return emptyList()
            signingInfo.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pkgInfo.signatures
        }
        if (signatures == null) return emptyList()
        // One digester is reused for every certificate, and reset() before each digest keeps
        // hashes from mixing.
        val digester = MessageDigest.getInstance("SHA-256")
        return signatures.map { signature ->
            digester.reset()
            // Formats each byte as two uppercase hex digits joined by colons. For example, bytes
            // 0xAB, 0x01 give "AB:01".
            digester.digest(signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }
    }

    /**
     * The static members are shared by all module instances and by native code outside React that
     * only needs emitEventToJs.
     */
    companion object {
        /**
         * The request code the activity listener matches against, so that only picker results are
         * handled.
         */
        private const val REQ_RINGTONE_PICKER = 49123

        /** Контекст текущего экземпляра модуля; через него события уходят в JS. */
        @Volatile private var activeContext: ReactApplicationContext? = null

        /** Собирает до 80 системных звуков уведомлений без повторов URI. */
        @JvmStatic
        private fun resolveSystemSounds(module: MedilyAlarmModule, promise: Promise) {
            // seen tracks the URIs already emitted; entries with duplicate URIs are dropped.
            val out = Arguments.createArray()
            val seen = mutableSetOf<String>()
            try {
                // Only notification-type sounds are listed, matching the type the picker requests
                // first.
                val manager = RingtoneManager(module.reactCtx).apply { setType(RingtoneManager.TYPE_NOTIFICATION) }
                // use closes the cursor even if iteration throws. A null cursor leaves the array
                // empty.
                manager.cursor?.use { cursor ->
                    var index = 0
                    // Stops at the end of the cursor or once 80 entries have been collected,
                    // whichever comes first. Skipped rows do not count toward the 80.
                    while (cursor.moveToNext() && out.size() < 80) {
                        val title = runCatching { cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)?.trim().orEmpty() }
                            .getOrDefault("")
                        // index++ runs on every row, including rows that are later skipped, so it
                        // stays aligned with the cursor position that getRingtoneUri expects.
                        val uri = runCatching { manager.getRingtoneUri(index++)?.toString()?.trim().orEmpty() }
                            .getOrDefault("")
                        // Needs a non-empty title and URI. seen.add returns false for an
                        // already-seen URI, so a later row with the same URI is dropped.
                        if (title.isNotEmpty() && uri.isNotEmpty() && seen.add(uri)) {
                            out.pushMap(
                                Arguments.createMap().apply {
                                    putString("uri", uri)
                                    putString("title", title)
                                }
                            )
                        }
                    }
                }
            } catch (_: Throwable) {
                // ошибка каталога — отдаём то, что успели собрать.
            }
            // Always resolves, even after an error, with the entries gathered up to that point.
            promise.resolve(out)
        }

        /** Проверяет загруженный APK: SHA-256 файла, имя пакета, версию и подписи. */
        @JvmStatic
        private fun runApkIntegrityCheck(
            fileUri: String,
            expectedSha256: String?,
            expectedSignerSha256: String?,
            module: MedilyAlarmModule,
            promise: Promise,
        ) {
            // Checks run in a fixed order and each failure returns at once: file presence and
            // size, file hash, archive parse, package name, version downgrade, then signers. Only
            // a file that passes every check gets ok = true; any thrown exception resolves ok =
            // false with its message.
            try {
                val path = if (fileUri.startsWith("file://")) {
                    Uri.parse(fileUri).path ?: fileUri.removePrefix("file://")
                } else {
                    fileUri
                }
                val file = File(path)
                // Files under 1024 bytes are treated as truncated; no valid APK is that small.
                if (!file.exists() || !file.isFile || file.length() < 1024L) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("reason", "Загруженный APK-файл отсутствует или повреждён.")
                        }
                    )
                    return
                }

                // Hashes the whole file in 64 KiB chunks, so memory use stays flat however large
                // the APK is.
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(file).use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    // The loop ends when read returns -1 at end of stream. The > 0 test also stops
                    // on a 0 return.
                    while (stream.read(buffer).also { read = it } > 0) {
                        digest.update(buffer, 0, read)
                    }
                }
                // Lowercase hex without separators, matching the lowercased expected value. For
                // example, bytes 0xAB, 0x01 give "ab01".
                val actualHex = digest.digest().joinToString("") { "%02x".format(it) }

                // fail-closed: без ожидаемой контрольной суммы установка отклоняется.
                val expected = expectedSha256?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
                // A null, blank or whitespace-only expected hash rejects the file, so the check
                // never passes without a hash to compare against.
                if (expected == null) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("reason", "Манифест обновления не содержит контрольной суммы SHA-256. Установка отклонена.")
                        }
                    )
                    return
                }

                // Exact string comparison. Surrounding spaces and uppercase in the expected value
                // were already removed above.
                if (actualHex != expected) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("reason", "Контрольная сумма SHA-256 не совпадает. Файл повреждён или подменён.")
                        }
                    )
                    return
                }

                // The archive is read with signing data so that its certificates can be compared;
                // the flag API differs by release (typed flags from 33, GET_SIGNING_CERTIFICATES
                // from 28, GET_SIGNATURES before that).
                val pm = module.reactCtx.packageManager
                val archiveInfo = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                        pm.getPackageArchiveInfo(
                            file.absolutePath,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                        )
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                        pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    else ->
                        @Suppress("DEPRECATION")
                        pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                }
                // A null result means the platform could not parse the file as a package, even
                // though its bytes matched the expected hash.
                if (archiveInfo == null) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("reason", "Не удалось разобрать APK-пакет (архив повреждён).")
                        }
                    )
                    return
                }
                // Only an APK for this same package id can pass, so a valid package for another
                // app is refused.
                if (archiveInfo.packageName != module.reactCtx.packageName) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("packageName", archiveInfo.packageName)
                            putString("reason", "Идентификатор пакета APK (${archiveInfo.packageName}) не совпадает с Medily.")
                        }
                    )
                    return
                }

                // Fingerprints of the downloaded archive's signers, used by the signer checks
                // below.
                val signerHashes = module.extractSignerSha256List(archiveInfo)
                // The installed app's own package info is fetched with the same signing flags. A
                // lookup failure and a null result both resolve ok = false and end the check.
                val selfPkgInfo = try {
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                            pm.getPackageInfo(
                                module.reactCtx.packageName,
                                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                            )
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                            pm.getPackageInfo(module.reactCtx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        else ->
                            @Suppress("DEPRECATION")
                            pm.getPackageInfo(module.reactCtx.packageName, PackageManager.GET_SIGNATURES)
                    }
                } catch (_: Throwable) {
                    null
                } ?: run {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("reason", "Не удалось проверить метаданные установленного пакета Medily (fail-closed).")
                        }
                    )
                    return
                }
                // The installed app's fingerprints; compared with the archive's to confirm the
                // update can be installed over the current app.
                val selfSignerHashes = module.extractSignerSha256List(selfPkgInfo)

                // longVersionCode exists from API 28; before that the int versionCode is widened
                // to Long so both sides compare the same way.
                val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    archiveInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    archiveInfo.versionCode.toLong()
                }
                val installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    selfPkgInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    selfPkgInfo.versionCode.toLong()
                }
                // Only a strictly lower build is rejected. For example, archive 41 against
                // installed 42 fails, while 42 against 42 passes as a reinstall.
                if (archiveVersionCode < installedVersionCode) {
                    promise.resolve(
                        Arguments.createMap().apply {
                            putBoolean("ok", false)
                            putString("sha256", actualHex)
                            putString("reason", "Обнаружена попытка отката версии APK (build ${archiveVersionCode} < ${installedVersionCode}). Установка отклонена.")
                        }
                    )
                    return
                }

                // The optional pin is normalized the same way as the fingerprints, so "ab:cd" and
                // "ABCD" both become ABCD; a blank pin counts as no pin.
                val expectedSigner = expectedSignerSha256
                    ?.let { normalizeSignerHex(it) }
                    ?.takeIf { it.isNotEmpty() }
                // Reported back to JS; empty only when the archive has no signers, a case the
                // first branch rejects.
                val archiveFirstSigner = signerHashes.firstOrNull().orEmpty()
                // Branches are checked in order and the first match rejects. If none match, the
                // check falls through to success. With a pin that matches but no installed
                // fingerprints, no branch matches, so the APK passes.
                when {
                    // An archive with no signing certificates is always rejected, whether or not a
                    // pin was given.
                    signerHashes.isEmpty() -> {
                        promise.resolve(
                            Arguments.createMap().apply {
                                putBoolean("ok", false)
                                putString("sha256", actualHex)
                                putString("reason", "APK-пакет не содержит действительной цифровой подписи.")
                            }
                        )
                        return
                    }
                    // With a pin, at least one archive signer must equal it after normalization.
                    expectedSigner != null &&
                        signerHashes.none { normalizeSignerHex(it) == expectedSigner } -> {
                        promise.resolve(
                            Arguments.createMap().apply {
                                putBoolean("ok", false)
                                putString("sha256", actualHex)
                                putString("signerSha256", archiveFirstSigner)
                                putString("reason", "Сертификат подписи APK не соответствует ожидаемому отпечатку релиза.")
                            }
                        )
                        return
                    }
                    // Пина подписи нет — нужен хотя бы один сертификат установленного приложения.
                    expectedSigner == null && selfSignerHashes.isEmpty() -> {
                        // Without a pin, the installed app's certificates are the only reference,
                        // so an empty list rejects.
                        promise.resolve(
                            Arguments.createMap().apply {
                                putBoolean("ok", false)
                                putString("sha256", actualHex)
                                putString("signerSha256", archiveFirstSigner)
                                putString("reason", "Не удалось проверить сертификат установленного приложения Medily (fail-closed).")
                            }
                        )
                        return
                    }
                    // When installed fingerprints exist, at least one archive signer must match
                    // one of them after normalization, whether or not a pin was given.
                    selfSignerHashes.isNotEmpty() &&
                        signerHashes.none { archiveSha -> selfSignerHashes.any { normalizeSignerHex(it) == normalizeSignerHex(archiveSha) } } -> {
                        promise.resolve(
                            Arguments.createMap().apply {
                                putBoolean("ok", false)
                                putString("sha256", actualHex)
                                putString("signerSha256", archiveFirstSigner)
                                putString("reason", "Подпись APK не совпадает с установленной версией Medily — обновление поверх невозможно.")
                            }
                        )
                        return
                    }
                }
                // Reached only when every check passed. The file hash, first signer and package
                // name are returned for the caller.
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("ok", true)
                        putString("sha256", actualHex)
                        putString("signerSha256", archiveFirstSigner)
                        putString("packageName", archiveInfo.packageName)
                    }
                )
            } catch (t: Throwable) {
                // Read errors, parse errors and digest errors all end here as ok = false with the
                // exception message.
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("ok", false)
                        putString("reason", "Ошибка проверки целостности APK: ${t.message ?: "неизвестная ошибка"}")
                    }
                )
            }
        }

        /**
         * Removes colons, surrounding spaces and case. For example, " ab:Cd " becomes ABCD, so
         * colon-separated and plain hex compare as equal.
         */
        private fun normalizeSignerHex(value: String): String =
            value.replace(":", "").trim().uppercase(Locale.ROOT)

        /** Отправляет событие в JS, если есть активный экземпляр React. */
        fun emitEventToJs(eventName: String, payloadJson: String) {
            // Events emitted before any module exists, or after invalidate cleared the context,
            // are dropped silently.
            val ctx = activeContext ?: return
            try {
                // Events are sent only when a React instance is active; the payload goes to JS as
                // a raw JSON string, and errors from the emitter are swallowed.
                if (ctx.hasActiveReactInstance()) {
                    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(eventName, payloadJson)
                }
            } catch (_: Throwable) {
            }
        }
    }
}
