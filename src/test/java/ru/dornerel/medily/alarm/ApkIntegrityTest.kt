package ru.dornerel.medily.alarm

import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApkIntegrityTest : ReactHostTest() {
  private fun verify(file: File, sha: String?, signer: String? = null) =
    (js("MedilyAlarm", "verifyApkIntegrity", "file://" + file.absolutePath, sha, signer) as WritableMap).values

  private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  @Test
  fun refusesMissingDamagedUnverifiedAndUnparsableFiles() {
    val dir = app.cacheDir
    val missing = verify(File(dir, "none.apk"), "ab")
    assertEquals(false, missing["ok"])
    assertEquals(null, missing["sha256"])
    // A missing file returns no digest. A 1023-byte file must also come back with ok false.
    assertEquals(false, verify(File(dir, "small.apk").apply { writeBytes(ByteArray(1023)) }, "ab")["ok"])

    val garbage = File(dir, "garbage.apk").apply { writeBytes(ByteArray(4096) { (it * 31).toByte() }) }
    // A blank expected checksum still gets the file hashed: the digest is returned, ok stays false
    // and the reason mentions SHA-256.
    val noChecksum = verify(garbage, "  ")
    assertEquals(false, noChecksum["ok"])
    assertEquals(sha256(garbage), noChecksum["sha256"])
    assertTrue((noChecksum["reason"] as String).contains("SHA-256"))

    val mismatch = verify(garbage, "00" + sha256(garbage).drop(2))
    assertTrue((mismatch["reason"] as String).contains("не совпадает"))

    // The same digest in upper case must not yield the mismatch reason. The expected reason is the
    // one for an archive that cannot be parsed.
    val unparsable = verify(garbage, sha256(garbage).uppercase())
    assertEquals(false, unparsable["ok"])
    assertTrue((unparsable["reason"] as String).contains("разобрать"))
  }
}
