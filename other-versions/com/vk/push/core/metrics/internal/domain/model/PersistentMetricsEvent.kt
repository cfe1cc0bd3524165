/*
 * Pairs a stored metrics event with its uuid and gives value equality over both fields.
 */
package com.vk.push.core.metrics.internal.domain.model

import com.vk.push.core.metrics.MetricsEvent

internal class PersistentMetricsEvent(
    val uuid: MetricsEventUuid,
    val metricsEvent: MetricsEvent,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance of a subclass never equals an instance of
        // this class.
        if (javaClass != other?.javaClass) return false

        other as PersistentMetricsEvent

        if (uuid != other.uuid) return false
        if (metricsEvent != other.metricsEvent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + metricsEvent.hashCode()
        return result
    }
}
