/*
 * Reads up to BATCH_SIZE stored events and sends them as one request, then reports the outcome as
 * a SendingInfo without deleting anything, leaving the caller to decide what to drop. An empty
 * store gives NothingToSend, success gives Sent, a MetricsBackendClientError gives Rejected with
 * the batch, and any other failure gives Failed.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.internal.data.network.MetricsBackendClientError
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.data.repository.RemoteMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.SendingInfo

internal class SendMetricsEventBatchUseCase(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val remoteMetricsEventRepository: RemoteMetricsEventRepository,
) {
    operator fun invoke(): SendingInfo {
        val batch = persistentMetricsEventRepository.getFirst(count = BATCH_SIZE)
        if (batch.isEmpty()) {
            return SendingInfo.NothingToSend
        }

        val result = runCatching { remoteMetricsEventRepository.send(events = batch) }
        return if (result.isSuccess) {
            SendingInfo.Sent(values = batch)
        } else {
            // Not null here because the result is a failure.
            val error = result.exceptionOrNull()!!
            if (error is MetricsBackendClientError) {
                SendingInfo.Rejected(values = batch)
            } else {
                SendingInfo.Failed
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 10
    }
}
