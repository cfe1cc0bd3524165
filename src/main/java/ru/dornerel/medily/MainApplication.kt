package ru.dornerel.medily

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import ru.dornerel.medily.alarm.MedilyAlarmPackage

/**
 * The React application. Its packages give React Native the app's native modules, and it hands
 * WorkManager its configuration so the replenish worker can be enqueued on demand.
 */
open class MainApplication : Application(), ReactApplication, Configuration.Provider {
  override val packages: List<ReactPackage> = listOf(MedilyAlarmPackage())

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()
}
