/*
 * Strips the external id from a string map before logging, and packs a map into one JSON string
 * for analytics.
 */
package com.vk.push.core.analytics

import org.json.JSONObject

private const val EXTERNAL_ID_KEY = "external_id"
private const val EXP_KEY = "exp"

public fun Map<String, String>.desensitizingLog(): Map<String, String> {
    if (!this.containsKey(EXTERNAL_ID_KEY)) return this

    val modifiedMap = this.toMutableMap()
    modifiedMap.remove(EXTERNAL_ID_KEY)

    return when (modifiedMap.size) {
        0 -> emptyMap()
        1 -> modifiedMap.entries.iterator().next()
            .let { mapOf(it.key to it.value) }
        else -> modifiedMap
    }
}

internal fun Map<String, String>.toAnalyticsParams(): Map<String, String> =
    if (isEmpty()) {
        emptyMap()
    } else {
        // For example, {a=1} becomes a single exp entry holding the JSON text {"a":"1"}.
        mapOf(
            EXP_KEY to JSONObject(this).toString()
        )
    }
