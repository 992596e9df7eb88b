/*
 * Wraps coroutine delay as a function object that callers can pass around.
 */
package com.pelberio.mika.cap.phone.a11y

import kotlinx.coroutines.delay

/**
 * Suspends for the given number of milliseconds.
 */
internal object AwaitFrameDelay : suspend (Long) -> Unit {
    override suspend fun invoke(p1: Long) = delay(p1)
}
