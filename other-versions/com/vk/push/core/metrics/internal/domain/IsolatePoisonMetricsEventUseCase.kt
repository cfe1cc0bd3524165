/*
 * Resends a rejected batch one event at a time, so that events the backend refuses on their own
 * can be dropped while the rest still go out. Each event is sent alone. It is deleted from
 * persistent storage on success or on a MetricsBackendClientError. Any other error returns false
 * at once and leaves that event and the ones after it stored. True means every event was delivered
 * or discarded, and an empty list also gives true.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.common.Logger
import com.vk.push.core.metrics.internal.data.network.MetricsBackendClientError
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.data.repository.RemoteMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.PersistentMetricsEvent

internal class IsolatePoisonMetricsEventUseCase(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val remoteMetricsEventRepository: RemoteMetricsEventRepository,
    private val logger: Logger,
) {
    // Sends rejected events one by one: events the backend rejects are discarded,
    // any other failure stops the processing and returns false.
    operator fun invoke(rejectedEvents: List<PersistentMetricsEvent>): Boolean {
        for (event in rejectedEvents) {
            val isFatalError =
                runCatching { remoteMetricsEventRepository.send(events = listOf(event)) }
                    .onSuccess {
                        persistentMetricsEventRepository.delete(data = listOf(event))
                    }
                    .onFailure { error ->
                        if (error is MetricsBackendClientError) {
                            logger.debug(
                                "Discard poison metrics event after backend reject: ${event.uuid}",
                            )
                            persistentMetricsEventRepository.delete(data = listOf(event))
                        }
                    }
                    .exceptionOrNull()
                    .let { error -> error != null && error !is MetricsBackendClientError }
            if (isFatalError) {
                return false
            }
        }
        return true
    }
}
