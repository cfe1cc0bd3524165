package com.vk.push.common.utils

/**
 * Executes the given block if the receiver is true
 */
public inline fun Boolean.ifTrue(block: () -> Unit): Boolean = if (this) block().let { true } else this

/**
 * Executes the given block if [p1] and [p2] are not null
 */
public inline fun <T1 : Any, T2 : Any, R : Any> multiLet(p1: T1?, p2: T2?, block: (T1, T2) -> R): R? =
    if (p1 != null && p2 != null) {
        // Since R excludes null, a null result always means an argument was null.
        block(p1, p2)
    } else {
        null
    }
