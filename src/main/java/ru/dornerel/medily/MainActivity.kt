package ru.dornerel.medily

import com.facebook.react.ReactActivity

/** The React activity that shows the JavaScript app. */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Medily"
}
