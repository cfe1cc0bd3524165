// Stand-in for the RuStore SDK's RuStoreMessagingService: an Android Service that turns the push
// service's Intents into onMessageReceived, onNewToken and onError calls.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  open fun onError(errors: List<RuStorePushClientException>) {}

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION) {
      val token = intent.getStringExtra(EXTRA_TOKEN)
      val errors = intent.getStringArrayListExtra(EXTRA_ERRORS)
      when {
        token != null -> onNewToken(token)
        errors != null -> onError(errors.map { RuStorePushClientException(it) })
        else -> {
          val data = intent.getBundleExtra(EXTRA_DATA)
          val title = intent.getStringExtra(EXTRA_TITLE)
          val body = intent.getStringExtra(EXTRA_BODY)
          onMessageReceived(
            RemoteMessage(
              messageId = intent.getStringExtra(EXTRA_MESSAGE_ID),
              data = data?.keySet()?.associateWith { data.getString(it).orEmpty() } ?: emptyMap(),
              notification = if (title != null || body != null) RemoteMessage.Notification(title, body) else null,
            ),
          )
        }
      }
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  companion object {
    const val ACTION = "ru.rustore.sdk.pushclient.MESSAGING_EVENT"
    const val EXTRA_TOKEN = "ru.rustore.sdk.pushclient.token"
    const val EXTRA_ERRORS = "ru.rustore.sdk.pushclient.errors"
    const val EXTRA_MESSAGE_ID = "ru.rustore.sdk.pushclient.message_id"
    const val EXTRA_DATA = "ru.rustore.sdk.pushclient.data"
    const val EXTRA_TITLE = "ru.rustore.sdk.pushclient.title"
    const val EXTRA_BODY = "ru.rustore.sdk.pushclient.body"

    fun messageIntent(message: RemoteMessage): Intent = Intent(ACTION).apply {
      putExtra(EXTRA_MESSAGE_ID, message.messageId)
      putExtra(EXTRA_DATA, android.os.Bundle().apply { message.data.forEach { (k, v) -> putString(k, v) } })
      message.notification?.let {
        putExtra(EXTRA_TITLE, it.title)
        putExtra(EXTRA_BODY, it.body)
      }
    }
  }
}
