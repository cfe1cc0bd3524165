// Stand-in for the RuStore SDK's RemoteMessage: one push message as the push service delivers it.
package ru.rustore.sdk.pushclient.messaging.model

data class RemoteMessage(
  val messageId: String?,
  val data: Map<String, String>,
  val notification: Notification?,
) {
  data class Notification(val title: String?, val body: String?)
}
