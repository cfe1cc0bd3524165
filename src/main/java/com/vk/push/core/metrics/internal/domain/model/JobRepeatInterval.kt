/*
 * Wraps a Duration with value equality, so two intervals are equal, and hash alike, exactly when
 * their durations are equal.
 */
package com.vk.push.core.metrics.internal.domain.model

import kotlin.time.Duration

internal class JobRepeatInterval(val duration: Duration) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JobRepeatInterval

        return duration == other.duration
    }

    override fun hashCode(): Int {
        return duration.hashCode()
    }
}
