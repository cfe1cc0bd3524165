package com.vk.push.core.analytics

import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.feature.OnDemandOnlyFallbackToggle
import com.vk.push.core.feature.bindToHostSec
import com.vk.push.core.feature.httpPollIntervalSec
import com.vk.push.core.feature.masterElectionMode
import com.vk.push.core.feature.onDemandOnlyFallbackMinIntervalSec
import com.vk.push.core.feature.skipWorkerNetworkCheck

/**
 * Адаптирует значения feature-настроек в `exp`-map для Omicron-аналитики.
 *
 * В map попадают только значения, отличные от значений по умолчанию.
 * Результат кешируется; при ошибке возвращается пустая map.
 */
internal object OmicronExpAdapter {

    private const val SKIP_WORKER_NETWORK_CHECK_KEY = "skip_worker_check"
    private const val BIND_HOST_SEC_KEY = "bind_host_sec"
    private const val HTTP_POLL_INTERVAL_SEC_KEY = "http_poll_sec"
    private const val ELECTION_MODE_KEY = "election_mode"

    // Ключи OnDemandOnly fallback — пишутся в exp только при включённом флаге
    // (см. OnDemandOnlyFallbackToggle).
    private const val ON_DEMAND_ONLY_FALLBACK_KEY = "http_fallback"
    private const val ON_DEMAND_ONLY_FALLBACK_SEC_KEY = "http_fallback_sec"

    /**
     * Volatile makes a cached map written by one thread visible to others. Concurrent first calls
     * may each build the map, and the last write wins.
     */
    @Volatile
    private var cacheExp: Map<String, String>? = null

    @Suppress("TooGenericExceptionCaught")
    suspend fun getExp(featureManager: FeatureManager): Any? = runCatching {
        // This return leaves getExp itself, since runCatching is inline. A cached map is returned
        // as is, even if feature values have changed since.
        cacheExp?.let { return it }

        buildMap<String, String> {
            featureManager.getFeatureValue(masterElectionMode)
                ?.takeIf { it.isNotEmpty() }
                ?.let { put(ELECTION_MODE_KEY, it) }

            // Значение не шлём, пока оно совпадает с defaultValue.
            featureManager.getFeatureValue(bindToHostSec)
                ?.takeIf { it != bindToHostSec.defaultValue }
                ?.let { put(BIND_HOST_SEC_KEY, it.toString()) }

            featureManager.getFeatureValue(httpPollIntervalSec)
                ?.takeIf { it != httpPollIntervalSec.defaultValue }
                ?.let { put(HTTP_POLL_INTERVAL_SEC_KEY, it.toString()) }

            // Both null and false leave the key out.
            if (featureManager.getFeatureValue(skipWorkerNetworkCheck) == true) {
                put(SKIP_WORKER_NETWORK_CHECK_KEY, "1")
            }

            if (OnDemandOnlyFallbackToggle.isEnabled(featureManager)) {
                put(ON_DEMAND_ONLY_FALLBACK_KEY, "1")

                // Минимальный интервал пишем только при отклонении от defaultValue.
                featureManager.getFeatureValue(onDemandOnlyFallbackMinIntervalSec)
                    ?.takeIf { it != onDemandOnlyFallbackMinIntervalSec.defaultValue }
                    ?.let { put(ON_DEMAND_ONLY_FALLBACK_SEC_KEY, it.toString()) }
            }
        }.also {
            // The cache is set only after a successful build. On failure the empty map is not
            // cached, so the next call rebuilds it.
            cacheExp = it
        }
    }.fold(
        onSuccess = { it },
        onFailure = { emptyMap<String, String>() }
    )
}
