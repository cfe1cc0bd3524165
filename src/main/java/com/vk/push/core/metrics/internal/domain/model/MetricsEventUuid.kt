/*
 * Gives a stored event's uuid string its own type, usually without boxing.
 */
package com.vk.push.core.metrics.internal.domain.model

@JvmInline
internal value class MetricsEventUuid(val value: String)
