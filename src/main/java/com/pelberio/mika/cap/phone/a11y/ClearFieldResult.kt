/*
 * A suspending no-argument function value whose result is fixed at true.
 */
package com.pelberio.mika.cap.phone.a11y

/**
 * Always reports success.
 */
internal object ClearFieldResult : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = true
}
