package com.vk.push.common.utils

import java.io.File

/**
 * Checks if a file exists without throwing any exceptions
 */
internal fun File.existsSafe() = kotlin.runCatching { exists() }.getOrElse { false }
