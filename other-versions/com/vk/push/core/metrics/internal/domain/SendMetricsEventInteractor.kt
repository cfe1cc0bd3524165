package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.SendingInfo

internal class SendMetricsEventInteractor(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val sendMetricsEventBatchUseCase: SendMetricsEventBatchUseCase,
    private val isolatePoisonMetricsEventUseCase: IsolatePoisonMetricsEventUseCase,
) {
    /**
     * Sends stored events batch by batch until nothing is left or a send fails.
     */
    operator fun invoke() {
        synchronized(monitor) {
            // Ends on NothingToSend or Failed, or when the isolate step stops at a failure. Sent
            // deletes the whole batch, and Rejected deletes what the isolate step resolves.
            while (true) {
                val sendingInfo = sendMetricsEventBatchUseCase()
                when (sendingInfo) {
                    SendingInfo.NothingToSend,
                    SendingInfo.Failed,
                        -> return

                    is SendingInfo.Sent -> {
                        val rawData = sendingInfo.values
                        // The batch is deleted only after the backend accepted it.
                        persistentMetricsEventRepository.delete(data = rawData)
                    }

                    is SendingInfo.Rejected -> {
                        val rejectedEvents = sendingInfo.values
                        if (!isolatePoisonMetricsEventUseCase(rejectedEvents = rejectedEvents)) return
                    }
                }
            }
        }
    }

    private companion object {
        // Shared by all instances so that only one sending loop runs at a time.
        val monitor = Any()
    }
}
