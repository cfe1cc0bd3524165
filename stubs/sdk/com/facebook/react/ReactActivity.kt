// Stand-in for React Native's ReactActivity. It does the host's part: on create it builds the
// React context with the application's packages, makes itself the current Activity, forwards
// activity results to the modules' listeners and tears the modules down on destroy.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivity : Activity() {
  lateinit var reactContext: ReactApplicationContext
    private set

  /** Name of the JavaScript component this activity shows. */
  protected open fun getMainComponentName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactContext = ReactApplicationContext(applicationContext)
    reactContext.start((application as ReactApplication).packages, this)
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)
    reactContext.onActivityResult(this, requestCode, resultCode, data)
  }

  override fun onDestroy() {
    reactContext.tearDown()
    super.onDestroy()
  }
}
