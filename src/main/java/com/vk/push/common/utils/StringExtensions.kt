package com.vk.push.common.utils

public fun String.nullIfBlank(): String? = if (isBlank()) {
    null
} else {
    this
}

/**
 * Returns the first [n] characters, or null if the string is shorter than [n]
 */
public fun String.takeSafe(n: Int): String? = if (length < n) {
    null
} else {
    take(n)
}

public inline fun <reified T : Enum<T>> String?.toEnum(defaultEnum: T): T {
    return if (this == null) {
        defaultEnum
    } else {
        try {
            // Matching uses the exact, case-sensitive constant name; an unknown name yields
            // defaultEnum instead.
            enumValueOf(this)
        } catch (e: IllegalArgumentException) {
            defaultEnum
        }
    }
}
