/*
 * Drives the passkey React module through the host base class, which starts the main activity and
 * invokes methods the way JavaScript does. A credential is created from WebAuthn-style creation
 * options. Getting a passkey for the same relying party must return an assertion signed by that
 * credential's key. The remaining cases check rejection codes and a localized message. Options are
 * passed as JSON strings, and results come back as JSON strings.
 */
package ru.dornerel.medily.alarm

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.facebook.react.bridge.ReactApplicationContext
import ru.dornerel.medily.MainApplication

class MedilyPasskeyModuleTest : ReactHostTest() {
  /**
   * WebAuthn fields are base64url, and Java's URL decoder also accepts them without padding.
   */
  private fun b64(s: String) = Base64.getUrlDecoder().decode(s)

  /**
   * alg −7 is COSE ES256, which matches the EC key and SHA256withECDSA used to verify below.
   */
  private val createOptions = JSONObject()
    .put("challenge", "Y2hhbGxlbmdlLTE")
    .put("rp", JSONObject().put("id", "medily.example").put("name", "Medily"))
    .put("user", JSONObject().put("id", "dXNlci0x").put("name", "anna").put("displayName", "Anna"))
    .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
    .toString()

  /**
   * The default challenge differs from the creation challenge, so the assertion is for a separate
   * request.
   */
  private fun getOptions(rpId: String, challenge: String = "Y2hhbGxlbmdlLTI") =
    JSONObject().put("challenge", challenge).put("rpId", rpId).toString()

  @Test
  fun isSupportedOnThisAndroidVersion() {
    assertEquals(true, js("MedilyPasskey", "isSupported"))
  }

  @Test
  fun createPasskeyReturnsTheRegistrationForTheRequest() {
    val registration = JSONObject(js("MedilyPasskey", "createPasskey", createOptions) as String)
    assertEquals("public-key", registration.getString("type"))
    // The client data is decoded from its base64url field, and its challenge must equal the
    // request's string unchanged.
    val clientData = JSONObject(String(b64(registration.getJSONObject("response").getString("clientDataJSON"))))
    assertEquals("webauthn.create", clientData.getString("type"))
    assertEquals("Y2hhbGxlbmdlLTE", clientData.getString("challenge"))
  }

  @Test
  fun getPasskeyReturnsAnAssertionSignedByTheCreatedKey() {
    val registration = JSONObject(js("MedilyPasskey", "createPasskey", createOptions) as String)
    val assertion = JSONObject(js("MedilyPasskey", "getPasskey", getOptions("medily.example")) as String)

    // Get returns the credential that create registered, and its userHandle is the user id from
    // creation.
    assertEquals(registration.getString("id"), assertion.getString("id"))
    val response = assertion.getJSONObject("response")
    assertEquals("dXNlci0x", response.getString("userHandle"))
    // The public key arrives as X.509 SubjectPublicKeyInfo bytes.
    val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(registration.getJSONObject("response").getString("publicKey"))))
    // A WebAuthn assertion signs authenticatorData followed by the SHA-256 of clientDataJSON, so
    // the two are fed in that order.
    val verified = Signature.getInstance("SHA256withECDSA").run {
      initVerify(publicKey)
      update(b64(response.getString("authenticatorData")))
      update(MessageDigest.getInstance("SHA-256").digest(b64(response.getString("clientDataJSON"))))
      verify(b64(response.getString("signature")))
    }
    assertTrue(verified)
  }

  @Test
  fun getPasskeyWithoutACredentialRejectsWithTheLocalizedMessage() {
    // A credential exists, but only for the other relying party id, so the get finds none.
    js("MedilyPasskey", "createPasskey", createOptions)
    MedilyLocaleHelper.saveLocale(app, "ru")
    val rejection = jsRejection("MedilyPasskey", "getPasskey", getOptions("other.example"))
    assertEquals("PASSKEY_NO_CREDENTIAL", rejection.code)
    // The message follows the saved Russian language rather than the device locale.
    assertEquals("На этом устройстве нет ключа доступа для этой учётной записи", rejection.message)
  }

  @Test
  fun withoutACurrentActivityBothReject() {
    // A fresh context built from the application and its packages replaces the one the activity
    // created, so no activity is current.
    react = ReactApplicationContext(app).apply { start((app as MainApplication).packages, null) }
    assertEquals("PASSKEY_NO_ACTIVITY", jsRejection("MedilyPasskey", "createPasskey", createOptions).code)
    assertEquals("PASSKEY_NO_ACTIVITY", jsRejection("MedilyPasskey", "getPasskey", getOptions("medily.example")).code)
  }
}
