// Stand-in for React Native's ReactApplicationContext. Besides the members the modules use, it
// does the host's part of React Native: it creates the native modules from the packages, lets a
// caller invoke a module's @ReactMethod by name as the JavaScript bridge does, delivers emitted
// events to listeners registered by event name, forwards activity results and invalidates the
// modules on teardown.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.ReactPackage
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** How a JavaScript promise ends when a module rejects it. */
  class Rejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

  var currentActivity: Activity? = null
    private set

  private val modules = LinkedHashMap<String, NativeModule>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val eventListeners = HashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()
  @Volatile private var active = false

  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }

  fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }

  fun hasActiveReactInstance(): Boolean = active

  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(type: Class<T>): T {
    require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "No JS module ${type.name}" }
    return object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        synchronized(eventListeners) { eventListeners[eventName]?.toList() }?.forEach { it(data) }
      }
    } as T
  }

  /** JavaScript's DeviceEventEmitter.addListener. */
  fun addEventListener(eventName: String, listener: (Any?) -> Unit) {
    synchronized(eventListeners) { eventListeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(listener) }
  }

  fun start(packages: List<ReactPackage>, activity: Activity?) {
    currentActivity = activity
    active = true
    for (pkg in packages) {
      for (module in pkg.createNativeModules(this)) modules[module.getName()] = module
    }
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  /**
   * Calls module.method(args..., promise) as the JavaScript bridge does. The returned future
   * completes with the resolved value, or exceptionally with a [Rejection].
   */
  fun invoke(moduleName: String, methodName: String, vararg args: Any?): CompletableFuture<Any?> {
    val module = modules[moduleName] ?: throw IllegalArgumentException("No native module $moduleName")
    val method = module.javaClass.methods.firstOrNull {
      it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) &&
        (it.parameterCount == args.size || it.parameterCount == args.size + 1)
    } ?: throw IllegalArgumentException("No @ReactMethod $moduleName.$methodName")
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }

      override fun reject(code: String, message: String?) = reject(code, message, null)

      override fun reject(code: String, message: String?, throwable: Throwable?) {
        result.completeExceptionally(Rejection(code, message, throwable))
      }
    }
    if (method.parameterCount == args.size) {
      method.invoke(module, *args)
      result.complete(null)
    } else {
      method.invoke(module, *args, promise)
    }
    return result
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data)
  }

  fun tearDown() {
    active = false
    currentActivity = null
    modules.values.forEach { it.invalidate() }
    modules.clear()
  }
}
