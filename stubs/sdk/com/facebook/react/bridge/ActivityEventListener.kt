// Stand-in for React Native's ActivityEventListener and BaseActivityEventListener.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

  override fun onNewIntent(intent: Intent) {}
}
