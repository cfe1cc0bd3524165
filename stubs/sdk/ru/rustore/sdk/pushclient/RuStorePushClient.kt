// Stand-in for the RuStore push SDK's client (the SDK is served by no registry here). It keeps
// the project id given to init, reports push as available only when initialised and the app
// declares a messaging service for the SDK's action, and issues one token per project and
// package, kept in the app's private preferences until deleteToken forgets it.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import android.content.Intent
import java.util.UUID
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

object RuStorePushClient {
  private const val PREFS = "rustore_push_client"

  @Volatile private var application: Application? = null
  @Volatile private var projectId: String? = null

  val isInitialized: Boolean
    get() = application != null && !projectId.isNullOrBlank()

  fun init(application: Application, projectId: String) {
    if (projectId.isBlank()) return
    this.projectId = projectId
    this.application = application
  }

  fun checkPushAvailability(context: Context): Task<FeatureAvailabilityResult> {
    if (!isInitialized) return notInitialized()
    val declared = context.packageManager.queryIntentServices(
      Intent(RuStoreMessagingService.ACTION).setPackage(context.packageName), 0,
    )
    return Task<FeatureAvailabilityResult>().apply {
      succeed(
        if (declared.isNotEmpty()) FeatureAvailabilityResult.Available
        else FeatureAvailabilityResult.Unavailable(RuStorePushClientException("No messaging service declared")),
      )
    }
  }

  fun getToken(): Task<String> {
    val (app, key) = tokenSlot() ?: return notInitialized()
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val token = prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString(key, it).commit()
      RuStorePushServer.deliverNewToken(app, it)
    }
    return Task<String>().apply { succeed(token) }
  }

  fun deleteToken(): Task<Unit> {
    val (app, key) = tokenSlot() ?: return notInitialized()
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit()
    return Task<Unit>().apply { succeed(Unit) }
  }

  /** The application and the preference key of this project's token, or null before init. */
  private fun tokenSlot(): Pair<Application, String>? {
    val app = application ?: return null
    val project = projectId?.takeIf { it.isNotBlank() } ?: return null
    return app to "token:$project:${app.packageName}"
  }

  private fun <T> notInitialized(): Task<T> =
    Task<T>().apply { fail(RuStorePushClientException("RuStorePushClient is not initialized")) }
}
