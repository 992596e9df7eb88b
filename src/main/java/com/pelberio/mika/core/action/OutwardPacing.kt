/*
 * Spacing for steps that reach other people (sending a message, posting): human pacing waits a
 * random moment before each such step so outward actions do not fire in machine bursts.
 */
package com.pelberio.mika.core.action

import kotlin.random.Random
import kotlinx.coroutines.delay

/** 对外动作的节奏。 */
class OutwardPacing(private val minMs: Long, private val maxMs: Long) {
    /** Waits before one outward step. */
    suspend fun pause() {
        if (maxMs > 0) delay(Random.nextLong(minMs, maxMs + 1))
    }

    companion object {
        fun human(): OutwardPacing = OutwardPacing(800L, 2_500L)
    }
}
