/*
 * Buffers the reply audio between the voice session and the playback stream. offer() refuses
 * audio beyond a safe backlog, take() hands out the next block and suspends while the queue is
 * empty, and invalidate() drops everything queued when the caller barges in: blocks taken before
 * it are no longer current. Bytes count as queued until their block is released.
 */
package com.pelberio.mika.calls

import kotlinx.coroutines.channels.Channel

internal class CallPlaybackQueue(private val maxBytes: Int = MAX_BACKLOG_BYTES) {
    class Chunk(val byteCount: Int, val generation: Long)

    private val pending = ArrayDeque<ByteArray>()
    private var headOffset = 0
    private var queuedBytes = 0
    private var generation = 0L
    private var closed = false
    private val signal = Channel<Unit>(Channel.CONFLATED)

    /** Returns the queued byte count after adding [pcm], or null when it does not fit. */
    fun offer(pcm: ByteArray): Int? = synchronized(this) {
        if (closed || queuedBytes + pcm.size > maxBytes) return null
        pending.addLast(pcm)
        queuedBytes += pcm.size
        signal.trySend(Unit)
        queuedBytes
    }

    /** Copies the next block into [buffer]; null once the queue is closed. */
    suspend fun take(buffer: ByteArray): Chunk? {
        while (true) {
            synchronized(this) {
                if (closed) return null
                val head = pending.firstOrNull()
                if (head != null) {
                    val count = minOf(buffer.size, head.size - headOffset)
                    head.copyInto(buffer, 0, headOffset, headOffset + count)
                    headOffset += count
                    if (headOffset == head.size) {
                        pending.removeFirst()
                        headOffset = 0
                    }
                    return Chunk(count, generation)
                }
            }
            if (signal.receiveCatching().isClosed) return null
        }
    }

    fun isCurrent(chunk: Chunk): Boolean = synchronized(this) { chunk.generation == generation }

    fun release(chunk: Chunk) = synchronized(this) {
        if (chunk.generation == generation) queuedBytes = (queuedBytes - chunk.byteCount).coerceAtLeast(0)
    }

    fun invalidate() = synchronized(this) {
        pending.clear()
        headOffset = 0
        queuedBytes = 0
        generation++
    }

    fun close() {
        synchronized(this) {
            closed = true
            pending.clear()
        }
        signal.close()
    }

    companion object {
        /** Ten seconds of 24 kHz mono PCM16. */
        const val MAX_BACKLOG_BYTES = 24_000 * 2 * 10
    }
}
