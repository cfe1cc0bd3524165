// Stand-in for React Native's Promise, the JavaScript promise handed to a @ReactMethod.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
