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
    val task = Task<FeatureAvailabilityResult>()
    if (!isInitialized) {
      task.fail(RuStorePushClientException("RuStorePushClient is not initialized"))
      return task
    }
    val declared = context.packageManager.queryIntentServices(
      Intent(RuStoreMessagingService.ACTION).setPackage(context.packageName), 0,
    )
    task.succeed(
      if (declared.isNotEmpty()) FeatureAvailabilityResult.Available
      else FeatureAvailabilityResult.Unavailable(RuStorePushClientException("No messaging service declared")),
    )
    return task
  }

  fun getToken(): Task<String> {
    val task = Task<String>()
    val app = application
    val project = projectId
    if (app == null || project.isNullOrBlank()) {
      task.fail(RuStorePushClientException("RuStorePushClient is not initialized"))
      return task
    }
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val key = "token:$project:${app.packageName}"
    val token = prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString(key, it).commit()
      RuStorePushServer.deliverNewToken(app, it)
    }
    task.succeed(token)
    return task
  }

  fun deleteToken(): Task<Unit> {
    val task = Task<Unit>()
    val app = application
    val project = projectId
    if (app == null || project.isNullOrBlank()) {
      task.fail(RuStorePushClientException("RuStorePushClient is not initialized"))
      return task
    }
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token:$project:${app.packageName}").commit()
    task.succeed(Unit)
    return task
  }
}
