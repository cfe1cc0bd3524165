package ru.dornerel.medily

import androidx.work.testing.WorkManagerTestInitHelper
import standin.device.AndroidKeyStoreProvider

/**
 * Robolectric runs the app with this subclass of MainApplication: it adds the keystore stand-in
 * and gives each test a fresh WorkManager.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    super.onCreate()
    AndroidKeyStoreProvider.install()
    WorkManagerTestInitHelper.initializeTestWorkManager(this)
  }
}
