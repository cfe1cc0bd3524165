/*
 * Exposes RuStore push availability, token fetching and token deletion to React Native as
 * promise-based methods. Each method first calls ensureInitialized, which initializes the push
 * client lazily with a project id read from the manifest meta-data. If that fails, the method
 * resolves a fallback value of false or null. Thrown exceptions and failure listeners also resolve
 * the promise rather than rejecting it, so JavaScript callers only ever receive a value.
 */
package ru.dornerel.medily.alarm

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient
import unnamed.PackageFlags

class MedilyRuStorePushModule(
  private val reactCtx: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactCtx) {

  /**
   * JavaScript looks up the module under this name.
   */
  override fun getName(): String = "MedilyRuStorePush"

  @ReactMethod
  fun checkAvailability(promise: Promise) {
    try {
      if (!ensureInitialized()) {
        promise.resolve(false)
        return
      }

      val ctx = reactCtx.applicationContext
      RuStorePushClient.checkPushAvailability(ctx)
        .addOnSuccessListener { result ->
          promise.resolve(result is FeatureAvailabilityResult.Available)
        }
        .addOnFailureListener {
          promise.resolve(false)
        }
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun getToken(promise: Promise) {
    try {
      if (!ensureInitialized()) {
        promise.resolve(null)
        return
      }

      val ctx = reactCtx.applicationContext
      // A token is requested only after availability reports Available; any other result resolves
      // null without asking for a token.
      RuStorePushClient.checkPushAvailability(ctx)
        .addOnSuccessListener { result ->
          if (result !is FeatureAvailabilityResult.Available) {
            promise.resolve(null)
            return@addOnSuccessListener
          }

          RuStorePushClient.getToken()
            .addOnSuccessListener { token ->
              promise.resolve(token?.trim()?.ifEmpty { null })
            }
            .addOnFailureListener {
              promise.resolve(null)
            }
        }
        .addOnFailureListener {
          promise.resolve(null)
        }
    } catch (e: Throwable) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun deleteToken(promise: Promise) {
    try {
      if (!ensureInitialized()) {
        promise.resolve(false)
        return
      }

      // Unlike getToken, deletion runs without an availability check, and any failure resolves
      // false.
      RuStorePushClient.deleteToken()
        .addOnSuccessListener {
          promise.resolve(true)
        }
        .addOnFailureListener {
          promise.resolve(false)
        }
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  private fun ensureInitialized(): Boolean {
    return try {
      val client = RuStorePushClient
      // init runs only while the client is not yet initialized, and the value returned afterwards
      // is whatever isInitialized then reports.
      if (client.isInitialized) return true

      val projectId = readProjectIdFromManifest()
      if (projectId.isBlank()) return false

      // init needs an Application, so if the context cannot be cast, false is returned without
      // initializing.
      val app = reactCtx.applicationContext as? Application ?: return false
      RuStorePushClient.init(app, projectId)
      client.isInitialized
    } catch (e: Throwable) {
      false
    }
  }

  private fun readProjectIdFromManifest(): String {
    return try {
      val pm = reactCtx.packageManager
      // From API level TIRAMISU the overload taking flags from PackageFlags is used; older levels
      // pass GET_META_DATA as an int so that metaData is filled in.
      val info: ApplicationInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          pm.getApplicationInfo(reactCtx.packageName, PackageFlags.applicationInfoFlags())
        } else {
          @Suppress("DEPRECATION")
          pm.getApplicationInfo(reactCtx.packageName, PackageManager.GET_META_DATA)
        }

      val meta: Bundle? = info.metaData
      // A missing bundle, a missing key or a whitespace-only value all yield "", which
      // ensureInitialized treats as blank.
      meta?.getString("ru.rustore.sdk.pushclient.project_id")?.trim()?.ifEmpty { null } ?: ""
    } catch (e: Throwable) {
      ""
    }
  }
}
