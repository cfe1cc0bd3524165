package ru.dornerel.medily.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.dornerel.medily.MainActivity

/**
 * Starts MainActivity as Android does, so the React Native stand-in creates the app's modules, and
 * calls them the way JavaScript does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ReactHostTest {
  protected lateinit var controller: ActivityController<MainActivity>
  protected lateinit var react: ReactApplicationContext
  protected val events = LinkedBlockingQueue<Pair<String, Any?>>()
  protected val app: Context get() = react.applicationContext
  protected val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
  protected val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before
  fun startApp() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    react = controller.get().reactContext
    for (name in listOf("MedilyIntakeDue", "MedilyIntakeAction", "MedilyRuStorePushToken", "MedilyRuStoreUpdatePush")) {
      react.addEventListener(name) { events.add(name to it) }
    }
  }

  @After
  fun stopApp() {
    controller.pause().stop().destroy()
  }

  /** Calls a @ReactMethod and waits for its promise. */
  protected fun js(module: String, method: String, vararg args: Any?): Any? {
    val future = react.invoke(module, method, *args)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!future.isDone && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return future.get(1, TimeUnit.SECONDS)
  }

  /** Calls a @ReactMethod expected to reject; returns the rejection. */
  protected fun jsRejection(module: String, method: String, vararg args: Any?): ReactApplicationContext.Rejection =
    try {
      js(module, method, *args)
      throw AssertionError("$module.$method resolved")
    } catch (e: ExecutionException) {
      e.cause as ReactApplicationContext.Rejection
    }

  protected fun nextEvent(): Pair<String, Any?> {
    waitFor { events.isNotEmpty() }
    return events.remove()
  }

  /** An occurrence as the JavaScript side sends it, at the local minute [minutesAhead] from now. */
  protected fun occurrence(slotId: String, minutesAhead: Int, medId: String = "med_$slotId"): JSONObject {
    val at = Date(System.currentTimeMillis() + minutesAhead * 60_000L)
    return JSONObject()
      .put("slotId", slotId)
      .put("medicationId", medId)
      .put("medicationName", "Aspirin")
      .put("doseLabel", "1 tablet")
      .put("dateIso", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at))
      .put("scheduledTime", SimpleDateFormat("HH:mm", Locale.US).format(at))
  }

  /** Runs what is posted to the main thread until [done] holds, as the receivers work in the background. */
  protected fun waitFor(done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!done()) {
      if (System.nanoTime() > deadline) throw AssertionError("timed out")
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }
}
