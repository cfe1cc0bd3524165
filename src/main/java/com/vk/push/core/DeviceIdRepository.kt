package com.vk.push.core

import kotlinx.coroutines.flow.Flow

/**
 * The repository that store a device id value.
 * Remember, a value in the repository can be null.
 */
internal interface DeviceIdRepository {
    fun getErrorsFlow(): Flow<DeviceIdError?>

    /**
     * Blocks the calling thread; callers must handle a null device id.
     */
    fun getDeviceIdBlocking(): String?

    suspend fun getDeviceId(): Result<String?>

    data class DeviceIdError(val exception: Throwable, val message: String)
}
