/*
 * The reason one call's AI work stopped. The first recorded reason wins; refine() may replace a
 * reason only while it still holds the expected text.
 */
package com.pelberio.mika.calls

internal class CallStopReason {
    @Volatile
    var value: String? = null
        private set

    /** Records [reason] unless one is already set; true when this call set it. */
    @Synchronized
    fun record(reason: String): Boolean {
        if (value != null) return false
        value = reason
        return true
    }

    /** Replaces [expected] with [reason]; false when the current reason is another one. */
    @Synchronized
    fun refine(expected: String, reason: String): Boolean {
        if (value != expected) return false
        value = reason
        return true
    }
}
