/*
 * Reads a Parcelable of type T from a Bundle, choosing the lookup by API level.
 */
package com.vk.push.common.utils

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

/**
 * Get parcelable object from bundle
 */
public inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            getParcelable(key, T::class.java)
        } catch (e: Exception) {
            // Any exception from the typed lookup falls back to the untyped call.
            @Suppress("DEPRECATION")
            this.getParcelable(key)
        }
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
