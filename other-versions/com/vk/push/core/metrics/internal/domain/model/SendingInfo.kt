/*
 * Outcome of one batch send, where Sent and Rejected carry the batch for the caller to delete or
 * resend.
 */
package com.vk.push.core.metrics.internal.domain.model

internal sealed class SendingInfo {
    object NothingToSend : SendingInfo()

    data class Sent(val values: List<PersistentMetricsEvent>) : SendingInfo()

    object Failed : SendingInfo()

    data class Rejected(val values: List<PersistentMetricsEvent>) : SendingInfo()
}
