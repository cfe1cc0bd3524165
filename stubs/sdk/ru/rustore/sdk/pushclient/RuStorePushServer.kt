// Stand-in for the RuStore push service's side on the device: it delivers a message, a new token
// or errors to the app's declared messaging service as an Intent. Starting the service with that
// Intent is the Android host's part.
package ru.rustore.sdk.pushclient

import android.content.Context
import android.content.Intent
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

object RuStorePushServer {
  fun deliverMessage(context: Context, message: RemoteMessage): Intent =
    send(context, RuStoreMessagingService.messageIntent(message))

  fun deliverNewToken(context: Context, token: String): Intent =
    send(context, Intent(RuStoreMessagingService.ACTION).putExtra(RuStoreMessagingService.EXTRA_TOKEN, token))

  fun deliverErrors(context: Context, errors: List<String>): Intent =
    send(context, Intent(RuStoreMessagingService.ACTION).putStringArrayListExtra(RuStoreMessagingService.EXTRA_ERRORS, ArrayList(errors)))

  private fun send(context: Context, intent: Intent): Intent {
    intent.setPackage(context.packageName)
    val service = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
    if (service != null) {
      intent.setClassName(service.packageName, service.name)
      context.startService(intent)
    }
    return intent
  }
}
