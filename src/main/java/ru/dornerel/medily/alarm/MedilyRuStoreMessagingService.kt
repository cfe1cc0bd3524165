/*
 * Receives RuStore push messages, shows each one as a notification, and passes push tokens and
 * "app_update" payloads to JavaScript through MedilyAlarmModule.emitEventToJs. For each message it
 * prepares channels via MedilySoundHelper, using the sound and vibration preferences from
 * MedilyAlarmStore. Tapping the notification opens MainActivity with the data pairs as string
 * extras. Errors after the base call are caught and logged by class name only.
 */
package ru.dornerel.medily.alarm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import ru.dornerel.medily.MainActivity
import ru.dornerel.medily.R
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class MedilyRuStoreMessagingService : RuStoreMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        try {
            val appCtx = applicationContext
            val localizedCtx = MedilyLocaleHelper.localizedContext(this)

            MedilySoundHelper.ensureSystemPushChannels(appCtx)

            val messageData = message.data
            val notif = message.notification

            // Title and body each take the first non-blank value among the notification field, the
            // same key in the data map, and a localized default string.
            val title = notif?.title?.takeIf { !it.isNullOrBlank() }
                ?: messageData["title"]?.takeIf { !it.isNullOrBlank() }
                ?: localizedCtx.getString(R.string.app_name)
            val body = notif?.body?.takeIf { !it.isNullOrBlank() }
                ?: messageData["body"]?.takeIf { !it.isNullOrBlank() }
                ?: localizedCtx.getString(R.string.default_push_body)
            val type = messageData["type"]?.trim().orEmpty()
            // Only the exact type "app_update", after trimming, marks an update push. It changes
            // the channel request, the priority and the vibration pattern, and it triggers the
            // JavaScript event.
            val isUpdatePush = (type == "app_update")

            val prefs = MedilyAlarmStore.loadPushSoundPrefs(appCtx)
            val channelId = MedilySoundHelper.ensurePushChannel(
                context = appCtx,
                isAppUpdate = isUpdatePush,
                soundKey = prefs.soundKey,
                systemUri = prefs.systemSoundUri,
                vibrationEnabled = prefs.vibrationEnabled
            )

            if (isUpdatePush) {
                try {
                    val payload = JSONObject()
                    // Every data entry is copied into one JSON object, so JavaScript receives the
                    // whole payload as a single string. A failed emit does not stop the
                    // notification.
                    messageData.forEach { (k, v) -> payload.put(k, v) }
                    MedilyAlarmModule.emitEventToJs("MedilyRuStoreUpdatePush", payload.toString())
                } catch (_: Throwable) {
                }
            }

            val intent = Intent(appCtx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                messageData.forEach { (k, v) -> putExtra(k, v) }
            }

            val tag = messageData["tag"]?.takeIf { !it.isNullOrBlank() }
            // The id comes from abs(hashCode) % 100000 of the tag, or else of the message id, or
            // of the current time when the message has no id. For example, a hash of 1234567 gives
            // 34567. A given tag always maps to the same id, so together with the tag passed to
            // notify, a later push with that tag replaces the earlier notification.
            val notifAlertId = if (tag != null) {
                kotlin.math.abs(tag.hashCode()) % 100000
            } else {
                val messageId = message.messageId ?: System.currentTimeMillis().toString()
                kotlin.math.abs(messageId.hashCode()) % 100000
            } + 50000

            // Using the id as the request code keeps the intents of different notifications apart.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
            val pendingIntent = PendingIntent.getActivity(
                appCtx,
                notifAlertId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(appCtx, channelId).apply {
                setSmallIcon(R.drawable.ic_stat_notify)
                setColor(Color.parseColor("#006A64"))
                setContentTitle(title)
                setContentText(body)
                setStyle(NotificationCompat.BigTextStyle().bigText(body))
                setAutoCancel(true)
                setPriority(if (isUpdatePush) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
                setContentIntent(pendingIntent)
            }

            // Android before 8 has no channels, so sound and vibration are set on the notification
            // itself. It is silent when no sound resolves, and each vibration pattern is a wait
            // followed by on/off durations in milliseconds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val soundUri = MedilySoundHelper.resolveSoundUri(appCtx, prefs.soundKey, prefs.systemSoundUri)
                if (soundUri != null) builder.setSound(soundUri) else builder.setSilent(true)
                if (prefs.vibrationEnabled) {
                    builder.setVibrate(if (isUpdatePush) longArrayOf(0, 180) else longArrayOf(0, 250, 150, 250))
                }
            }

            val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (tag != null) {
                nm?.notify(tag, notifAlertId, builder.build())
            } else {
                nm?.notify(notifAlertId, builder.build())
            }
        } catch (t: Throwable) {
            Log.w("MedilyRuStorePush", "Failed to render incoming RuStore push: ${t.javaClass.simpleName}")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Blank tokens are dropped, and the rest are sent to JavaScript trimmed.
        val normalized = token.trim()
        if (normalized.isNotEmpty()) {
            MedilyAlarmModule.emitEventToJs("MedilyRuStorePushToken", normalized)
        }
    }

    override fun onError(errors: List<RuStorePushClientException>) {
        super.onError(errors)
        // Only the exception class is logged, not its message.
        errors.forEach { error ->
            Log.w("MedilyRuStorePush", "RuStore push error: ${error.javaClass.simpleName}")
        }
    }
}
