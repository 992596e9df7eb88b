/*
 * A fixed-result check, usable wherever a suspend () -> Boolean is expected.
 */
package com.pelberio.mika.cap.phone.a11y

/**
 * Always reports success.
 */
internal object ClearUnseenResult : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = true
}
