// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter carries native
// events to JavaScript listeners.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
