/*
 * Calls small helper functions from the push library's common, analytics and metrics packages
 * under Robolectric and checks their results. Most pairs of asserts cover an ordinary input and an
 * empty, null, blank or too-short one.
 */
package com.vk.push

import android.content.Intent
import android.os.Bundle
import com.vk.push.common.utils.getParcelableCompat
import com.vk.push.common.utils.ifTrue
import com.vk.push.common.utils.multiLet
import com.vk.push.common.utils.nullIfBlank
import com.vk.push.common.utils.takeSafe
import com.vk.push.common.utils.toEnum
import com.vk.push.common.utils.existsSafe
import com.vk.push.core.analytics.desensitizingLog
import com.vk.push.core.analytics.toAnalyticsParams
import com.vk.push.core.metrics.internal.domain.model.JobRepeatInterval
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeptLibraryFunctionsTest {
  @Test
  fun keptPushLibraryFunctions() {
    val bundle = Bundle().apply { putParcelable("i", Intent("x")) }
    assertEquals("x", bundle.getParcelableCompat<Intent>("i")?.action)
    assertNull(bundle.getParcelableCompat<Intent>("missing"))

    var ran = false
    // ifTrue returns the receiver Boolean in both calls, and the block has run by the time ran is
    // checked.
    assertEquals(false, false.ifTrue { ran = true })
    assertEquals(true, true.ifTrue { ran = true })
    assertEquals(true, ran)
    assertEquals(3, multiLet(1, 2) { a, b -> a + b })
    // A single null argument makes multiLet return null instead of a sum.
    assertNull(multiLet(1, null as Int?) { a, b -> a + b })

    assertNull(" ".nullIfBlank())
    assertEquals("ab", "abc".takeSafe(2))
    // takeSafe gives null, not the shorter string, when the string has fewer characters than asked
    // for.
    assertNull("a".takeSafe(2))
    assertEquals(TimeUnit.SECONDS, "SECONDS".toEnum(TimeUnit.DAYS))
    // Only the exact constant name matches. Lower case and null both fall back to the given
    // default.
    assertEquals(TimeUnit.DAYS, "seconds".toEnum(TimeUnit.DAYS))
    assertEquals(TimeUnit.DAYS, null.toEnum(TimeUnit.DAYS))

    // desensitizingLog drops the external_id entry and keeps the rest, so a map holding only that
    // key comes back empty.
    assertEquals(mapOf("a" to "1"), mapOf("a" to "1", "external_id" to "x").desensitizingLog())
    assertEquals(emptyMap<String, String>(), mapOf("external_id" to "x").desensitizingLog())
    // The whole map is packed as one JSON string under the single key exp, while an empty map
    // stays empty.
    assertEquals(mapOf("exp" to """{"a":"1"}"""), mapOf("a" to "1").toAnalyticsParams())
    assertEquals(emptyMap<String, String>(), emptyMap<String, String>().toAnalyticsParams())

    assertEquals(false, File("/no/such/file").existsSafe())
    // Intervals compare by duration, so 1 second equals 1000 milliseconds.
    assertEquals(JobRepeatInterval(1.seconds), JobRepeatInterval(1000.milliseconds))
  }
}
