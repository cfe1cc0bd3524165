/*
 * Exposes passkey registration and sign-in to React Native JavaScript through the Android
 * Credential Manager. JavaScript passes the request options as a JSON string. The matching promise
 * is resolved with the response JSON, or rejected with a PASSKEY_* code and a message read through
 * MedilyLocaleHelper.localizedContext, so the message follows the app language. isSupported lets
 * the caller check first, and creating or getting a passkey needs a current Activity and Android 9
 * or later. All Credential Manager callbacks run on one shared single-thread executor, which
 * invalidate shuts down when the React context goes away.
 */
package ru.dornerel.medily.alarm

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.CancellationSignal
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import ru.dornerel.medily.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MedilyPasskeyModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    /**
     * Every callback runs on this one background thread, so results from overlapping requests are
     * delivered one at a time and never on the UI thread.
     */
    private val callbackExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Reads the Google Play services package info. A missing package throws and yields false, a
     * disabled one yields false, and otherwise the version code must reach the threshold below.
     * Android 13+ uses the flags-object overload and earlier versions the int overload;
     * longVersionCode is read from Android 9 on.
     */
    private fun hasPlayServicesForPasskey(): Boolean {
        return try {
            val pm = reactCtx.packageManager
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo("com.google.android.gms", PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo("com.google.android.gms", 0)
            }
            val app: ApplicationInfo? = pi.applicationInfo
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
            // Google Play services must be enabled and at least this version
            if (app != null && !app.enabled) false else versionCode >= 230815045L
        } catch (_: Throwable) {
            false
        }
    }

    @ReactMethod
    fun isSupported(promise: Promise) {
        // There are three tiers. Below Android 9 passkeys are never supported, API 34 and later
        // always reports supported, and the versions in between depend on the Play services check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.resolve(false)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            promise.resolve(true)
            return
        }
        promise.resolve(hasPlayServicesForPasskey())
    }

    @ReactMethod
    fun createPasskey(optionsJson: String, promise: Promise) {
        // The localized context is built before any check, so every rejection message uses the
        // app's chosen language, including those sent from the callbacks.
        val ctx = MedilyLocaleHelper.localizedContext(reactCtx)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("PASSKEY_UNSUPPORTED", ctx.getString(R.string.passkey_error_unsupported))
            return
        }
        // Credential Manager shows its UI over an Activity, so without a current one the request
        // is rejected instead of started.
        val activity: Activity? = reactCtx.currentActivity
        if (activity == null) {
            promise.reject("PASSKEY_NO_ACTIVITY", ctx.getString(R.string.passkey_error_no_activity))
            return
        }
        try {
            val manager = CredentialManager.create(activity)
            // optionsJson is passed through unchanged and is not inspected here, so any problem
            // with it surfaces through onError or the catch below.
            val request = CreatePublicKeyCredentialRequest(requestJson = optionsJson)
            val cancelSignal = CancellationSignal()
            // Returns at once; the promise is settled later from onResult or onError on
            // callbackExecutor.
            manager.createCredentialAsync(
                context = activity,
                request = request,
                cancellationSignal = cancelSignal,
                executor = callbackExecutor,
                callback = object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(result: CreateCredentialResponse) {
                        // A response of any other type, or one with blank JSON, counts as empty
                        // and not as success.
                        val publicKey = result as? CreatePublicKeyCredentialResponse
                        val json = publicKey?.registrationResponseJson
                        if (json.isNullOrBlank()) {
                            promise.reject("PASSKEY_EMPTY_RESPONSE", ctx.getString(R.string.passkey_error_empty_create))
                            return
                        }
                        promise.resolve(json)
                    }

                    // User cancellation and missing provider support get their own codes, so
                    // JavaScript can tell them apart from real failures. Anything else reports the
                    // provider's errorMessage, then the exception message, then a localized
                    // fallback.
                    override fun onError(e: CreateCredentialException) {
                        if (e is CreateCredentialCancellationException) {
                            promise.reject("PASSKEY_CANCELLED", ctx.getString(R.string.passkey_error_cancelled))
                            return
                        }
                        if (e is CreateCredentialUnsupportedException) {
                            promise.reject("PASSKEY_UNSUPPORTED", ctx.getString(R.string.passkey_error_unsupported_play))
                            return
                        }
                        promise.reject(
                            "PASSKEY_CREATE_FAILED",
                            e.errorMessage?.toString() ?: e.message ?: ctx.getString(R.string.passkey_error_create_failed)
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Catches failures thrown while building the request or starting the call, before any
            // callback exists.
            promise.reject(
                "PASSKEY_CREATE_FAILED",
                e.message ?: ctx.getString(R.string.passkey_error_create_failed)
            )
        }
    }

    @ReactMethod
    fun getPasskey(optionsJson: String, promise: Promise) {
        val ctx = MedilyLocaleHelper.localizedContext(reactCtx)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("PASSKEY_UNSUPPORTED", ctx.getString(R.string.passkey_error_unsupported))
            return
        }
        val activity: Activity? = reactCtx.currentActivity
        if (activity == null) {
            promise.reject("PASSKEY_NO_ACTIVITY", ctx.getString(R.string.passkey_error_no_activity))
            return
        }
        try {
            val manager = CredentialManager.create(activity)
            val option = GetPublicKeyCredentialOption(requestJson = optionsJson)
            // The request holds only the passkey option, so no other credential type is offered.
            val request = GetCredentialRequest(listOf(option))
            val cancelSignal = CancellationSignal()
            manager.getCredentialAsync(
                context = activity,
                request = request,
                cancellationSignal = cancelSignal,
                executor = callbackExecutor,
                callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        val credential: Credential = result.credential
                        // Only a PublicKeyCredential carries authenticationResponseJson, so any
                        // other credential ends in the empty-response rejection.
                        val publicKey = credential as? PublicKeyCredential
                        val json = publicKey?.authenticationResponseJson
                        if (json.isNullOrBlank()) {
                            promise.reject("PASSKEY_EMPTY_RESPONSE", ctx.getString(R.string.passkey_error_empty_get))
                            return
                        }
                        promise.resolve(json)
                    }

                    override fun onError(e: GetCredentialException) {
                        // The sign-in flow adds PASSKEY_NO_CREDENTIAL, used when no stored passkey
                        // matched the request on this device.
                        when (e) {
                            is GetCredentialCancellationException -> {
                                promise.reject("PASSKEY_CANCELLED", ctx.getString(R.string.passkey_get_cancelled))
                            }
                            is NoCredentialException -> {
                                promise.reject("PASSKEY_NO_CREDENTIAL", ctx.getString(R.string.passkey_error_no_credential))
                            }
                            is GetCredentialUnsupportedException -> {
                                promise.reject("PASSKEY_UNSUPPORTED", ctx.getString(R.string.passkey_error_unsupported_play))
                            }
                            else -> {
                                promise.reject(
                                    "PASSKEY_GET_FAILED",
                                    e.errorMessage?.toString() ?: e.message ?: ctx.getString(R.string.passkey_error_get_failed)
                                )
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            promise.reject("PASSKEY_GET_FAILED", e.message ?: ctx.getString(R.string.passkey_error_get_failed))
        }
    }

    /**
     * JavaScript finds this module in NativeModules under this name.
     */
    override fun getName(): String = "MedilyPasskey"

    override fun invalidate() {
        try {
            // Stops the callback thread when the React instance is torn down. Any error here is
            // ignored so that super.invalidate still runs.
            callbackExecutor.shutdownNow()
        } catch (_: Throwable) {
        }
        super.invalidate()
    }
}
