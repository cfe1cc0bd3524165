/*
 * Exposes the alarm, passkey and push native modules to React Native, with no view managers.
 */
package ru.dornerel.medily.alarm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MedilyAlarmPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          MedilyAlarmModule(reactContext),
          MedilyPasskeyModule(reactContext),
          MedilyRuStorePushModule(reactContext),
      )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
