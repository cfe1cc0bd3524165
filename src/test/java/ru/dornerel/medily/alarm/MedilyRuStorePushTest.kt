/*
 * Tests the RuStore push integration: the JavaScript module's availability and token calls, and
 * the messaging service that turns incoming pushes into notifications or JavaScript events. Pushes
 * are delivered through the library's server helper, and the intent it starts is checked. That
 * intent is then run through the service by hand. Events end up in the base class's queue, and
 * notifications in the shadow NotificationManager.
 */
package ru.dornerel.medily.alarm

import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dornerel.medily.MainActivity
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.RuStorePushServer
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

class MedilyRuStorePushTest : ReactHostTest() {
  @Before
  fun forgetEarlierInit() {
    // The client is a process-wide singleton; each test starts it from the manifest again.
    RuStorePushClient::class.java.getDeclaredField("application").apply { isAccessible = true }.set(RuStorePushClient, null)
  }

  private fun deliver(message: RemoteMessage) {
    // Checks that delivery starts exactly this intent as a service, then runs the service with it
    // directly, because Robolectric does not run started services on its own.
    val intent = RuStorePushServer.deliverMessage(app, message)
    assertEquals(intent, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService)
    Robolectric.buildService(MedilyRuStoreMessagingService::class.java, intent).create().startCommand(0, 1)
  }

  @Test
  fun availabilityTokenAndDeletion() {
    assertEquals(true, js("MedilyRuStorePush", "checkAvailability"))
    val token = js("MedilyRuStorePush", "getToken") as String
    // The token stays the same across calls until it is deleted; after deletion a different one is
    // issued.
    assertEquals(token, js("MedilyRuStorePush", "getToken"))
    assertEquals(true, js("MedilyRuStorePush", "deleteToken"))
    assertNotEquals(token, js("MedilyRuStorePush", "getToken"))
  }

  @Test
  fun blankProjectIdLeavesPushOffAndUnavailableGivesNoToken() {
    val pm = shadowOf(app.packageManager)
    val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
    // Rewrites the app's manifest metadata with a blank project id and reinstalls the package, so
    // the module sees no project.
    info.metaData.putString("ru.rustore.sdk.pushclient.project_id", "  ")
    pm.installPackage(app.packageManager.getPackageInfo(app.packageName, 0).apply { applicationInfo = info })
    assertEquals(false, js("MedilyRuStorePush", "checkAvailability"))
    assertNull(js("MedilyRuStorePush", "getToken"))
    assertEquals(false, js("MedilyRuStorePush", "deleteToken"))
  }

  @Test
  fun newTokensReachJavaScriptTrimmed() {
    val service = Robolectric.buildService(MedilyRuStoreMessagingService::class.java).create().get()
    // A blank token is ignored, and the padded one is emitted once, trimmed.
    service.onNewToken("   ")
    service.onNewToken("  tok-1 ")
    assertEquals("MedilyRuStorePushToken" to "tok-1", nextEvent())
    assertTrue(events.isEmpty())
  }

  @Test
  fun messagesBecomeNotificationsOnTheChosenPushChannel() {
    // Chooses BELL without vibration for push channels; family messages below land on the matching
    // channel.
    js("MedilyAlarm", "configurePushChannels", "BELL", null, false)
    deliver(RemoteMessage("m1", mapOf("screen" to "family"), RemoteMessage.Notification("Mom", "Take your pills")))
    val first = notifications.allNotifications.single()
    assertEquals("medily_family_bell_novib_v1", first.channelId)
    assertEquals("Mom", first.extras.getCharSequence("android.title").toString())
    // The tap intent opens MainActivity, with the message data copied in as extras.
    val tap = shadowOf(first.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    assertEquals("family", tap.getStringExtra("screen"))

    deliver(RemoteMessage("m2", mapOf("title" to "From data", "tag" to "t"), null))
    // A blank notification with no data title falls back to default texts. It shares tag "t" with
    // m2 and replaces it, leaving 2 notifications.
    deliver(RemoteMessage("m3", mapOf("tag" to "t"), RemoteMessage.Notification(" ", null)))
    assertEquals(2, notifications.size())
    // The id comes from the tag: "t".hashCode() is 116, so the id is 116 % 100000 + 50000 = 50116.
    val tagged = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification("t", kotlin.math.abs("t".hashCode()) % 100000 + 50000)
    assertEquals("Medily", tagged.extras.getCharSequence("android.title").toString())
    assertEquals("You have a new notification", tagged.extras.getCharSequence("android.text").toString())
  }

  @Test
  fun updatePushGoesToJavaScriptAndTheUpdatesChannel() {
    // The type is trimmed before matching. The data goes to JavaScript as a JSON string, and a
    // notification is posted on the updates channel with the default sound and vibration.
    deliver(RemoteMessage("u1", mapOf("type" to " app_update ", "version" to "2.0"), null))
    val (name, payload) = nextEvent()
    assertEquals("MedilyRuStoreUpdatePush", name)
    assertEquals("2.0", JSONObject(payload as String).getString("version"))
    assertEquals("medily_updates_soft_chime_vib_v1", notifications.allNotifications.single().channelId)
  }

  @Test
  fun errorsAreOnlyLogged() {
    val intent = RuStorePushServer.deliverErrors(app, listOf("boom"))
    Robolectric.buildService(MedilyRuStoreMessagingService::class.java, intent).create().startCommand(0, 1)
    // A delivery error only produces a log line under the tag; no notification is posted.
    assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("MedilyRuStorePush").single().msg.contains("RuStorePushClientException"))
    assertEquals(0, notifications.size())
  }
}
