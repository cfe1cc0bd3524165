// Stand-in for the device's passkey provider behind android.credentials.CredentialManager, which
// under Robolectric never answers. It acts as one on-device provider: a create request makes a
// fresh P-256 credential for the request's relying party and user and answers with a
// registration response built from the request; a get request signs an assertion with a
// credential it holds for that relying party (and the allowCredentials list, when given), or
// fails with the platform's no-credential error.
package standin.device

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
  private class Passkey(val rpId: String, val id: String, val userHandle: String, val keys: KeyPair, var signCount: Int)

  /**
   * No prompt is shown and the cancellation signal is ignored, so every create request succeeds;
   * on a device the user picks a provider and may cancel.
   */
  @Implementation
  protected fun createCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
  ) {
    val options = JSONObject(request.credentialData.getString(KEY_REQUEST_JSON) ?: "{}")
    val rpId = options.getJSONObject("rp").getString("id")
    val id = b64(ByteArray(16).also { SecureRandom().nextBytes(it) })
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val passkey = Passkey(rpId, id, options.getJSONObject("user").getString("id"), keys, 0)
    /**
     * Passkeys live only in this list until the resetter clears it, unlike a device provider,
     * which keeps them.
     */
    synchronized(passkeys) { passkeys.add(passkey) }
    val clientData = clientData("webauthn.create", options.getString("challenge"), context)
    val authData = authenticatorData(passkey, attested = true)
    val attestation = cbor { map(3); text("fmt"); text("none"); text("attStmt"); map(0); text("authData"); bytes(authData) }
    val json = JSONObject()
      .put("id", id).put("rawId", id).put("type", "public-key").put("authenticatorAttachment", "platform")
      .put("clientExtensionResults", JSONObject())
      .put(
        "response",
        JSONObject()
          .put("clientDataJSON", b64(clientData))
          .put("attestationObject", b64(attestation))
          .put("authenticatorData", b64(authData))
          .put("publicKey", b64(keys.public.encoded))
          .put("publicKeyAlgorithm", -7)
          .put("transports", JSONArray().put("internal")),
      )
    val data = Bundle().apply { putString(KEY_REGISTRATION_JSON, json.toString()) }
    executor.execute { callback.onResult(CreateCredentialResponse(data)) }
  }

  /**
   * Answers without any prompt, whereas on a device the user confirms the sign-in and may cancel
   * it.
   */
  @Implementation
  protected fun getCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  ) {
    // Only the first credential option is read, whereas the platform weighs every option in the
    // request.
    val options = JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(KEY_REQUEST_JSON) ?: "{}")
    val rpId = options.optString("rpId")
    val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
    val passkey = synchronized(passkeys) {
      passkeys.lastOrNull { it.rpId == rpId && (allowed.isNullOrEmpty() || it.id in allowed) }
    }
    if (passkey == null) {
      executor.execute {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for $rpId"))
      }
      return
    }
    passkey.signCount++
    val clientData = clientData("webauthn.get", options.getString("challenge"), context)
    val authData = authenticatorData(passkey, attested = false)
    val signature = Signature.getInstance("SHA256withECDSA").run {
      initSign(passkey.keys.private)
      update(authData)
      update(sha256(clientData))
      sign()
    }
    val json = JSONObject()
      .put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key").put("authenticatorAttachment", "platform")
      .put("clientExtensionResults", JSONObject())
      .put(
        "response",
        JSONObject()
          .put("clientDataJSON", b64(clientData))
          .put("authenticatorData", b64(authData))
          .put("signature", b64(signature))
          .put("userHandle", passkey.userHandle),
      )
    val data = Bundle().apply { putString(KEY_AUTHENTICATION_JSON, json.toString()) }
    executor.execute { callback.onResult(GetCredentialResponse(Credential(TYPE_PUBLIC_KEY, data))) }
  }

  /**
   * The origin here hashes the package name, whereas a device's apk-key-hash origin hashes the
   * app's signing certificate.
   */
  private fun clientData(type: String, challenge: String, context: Context): ByteArray =
    JSONObject()
      .put("type", type)
      .put("challenge", challenge)
      .put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray())))
      .toString().toByteArray()

  /** rpIdHash, flags (user present and verified, plus attested data on create), signCount. */
  private fun authenticatorData(passkey: Passkey, attested: Boolean): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(sha256(passkey.rpId.toByteArray()))
    out.write(if (attested) 0x45 else 0x05)
    out.write(ByteBuffer.allocate(4).putInt(passkey.signCount).array())
    if (attested) {
      val rawId = Base64.getUrlDecoder().decode(passkey.id)
      out.write(ByteArray(16))
      out.write(rawId.size shr 8)
      out.write(rawId.size and 0xff)
      out.write(rawId)
      val point = (passkey.keys.public as ECPublicKey).w
      out.write(cbor {
        map(5)
        int(1); int(2)
        int(3); int(-7)
        int(-1); int(1)
        int(-2); bytes(coordinate(point.affineX))
        int(-3); bytes(coordinate(point.affineY))
      })
    }
    return out.toByteArray()
  }

  private fun coordinate(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let {
    ByteArray(32 - it.size) + it
  }

  /** The few CBOR items an attestation object and a COSE key need. */
  private class Cbor {
    val out = ByteArrayOutputStream()

    private fun head(major: Int, value: Long) {
      when {
        value < 24 -> out.write((major shl 5) or value.toInt())
        value < 256 -> { out.write((major shl 5) or 24); out.write(value.toInt()) }
        else -> { out.write((major shl 5) or 25); out.write((value shr 8).toInt()); out.write(value.toInt() and 0xff) }
      }
    }

    fun map(size: Int) = head(5, size.toLong())
    fun int(value: Int) = if (value >= 0) head(0, value.toLong()) else head(1, (-1 - value).toLong())
    fun bytes(value: ByteArray) { head(2, value.size.toLong()); out.write(value) }
    fun text(value: String) = value.toByteArray().let { head(3, it.size.toLong()); out.write(it) }
  }

  private fun cbor(block: Cbor.() -> Unit): ByteArray = Cbor().apply(block).out.toByteArray()

  private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  companion object {
    private const val KEY_REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
    private const val KEY_REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
    private const val KEY_AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
    private const val TYPE_PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

    private val passkeys = ArrayList<Passkey>()

    @JvmStatic
    @Resetter
    fun reset() {
      synchronized(passkeys) { passkeys.clear() }
    }
  }
}
