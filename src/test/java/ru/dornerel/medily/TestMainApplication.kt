package ru.dornerel.medily

import androidx.work.testing.WorkManagerTestInitHelper
import standin.device.AndroidKeyStoreProvider
import standin.device.ShadowCredentialManager

/**
 * Robolectric runs the app with this subclass of MainApplication: it adds the keystore stand-in,
 * clears the passkey stand-in and gives each test a fresh WorkManager.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    super.onCreate()
    AndroidKeyStoreProvider.install()
    ShadowCredentialManager.reset()
    WorkManagerTestInitHelper.initializeTestWorkManager(this)
  }
}
