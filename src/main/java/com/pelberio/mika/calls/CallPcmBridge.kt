/*
 * Bridges a call's PCM audio to a realtime voice session using three coroutines. One IO coroutine
 * assembles 640-byte capture frames and sends them to the session. Another drains the playback
 * queue into the playback stream, and an event collector routes session events to that queue, the
 * transcript callbacks and farewell tracking. A barge-in drops queued audio and clears playback
 * twice, the second time under the writer lock. The call ends normally only when a farewell fence
 * drains and is committed, which completes `finished`. Any child failure fails the whole scope,
 * and cleanup always closes the queue and both streams.
 */
package com.pelberio.mika.calls

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `interruptPlayback` must return true when playback was cleared; false makes the call fail.
 */
internal class CallPcmBridge(
    private val capture: InputStream,
    private val playback: OutputStream,
    private val interruptPlayback: suspend () -> Boolean,
) {
    /**
     * Returns only after a committed farewell, or throws `CallMediaFailure`, a session error or
     * cancellation; the streams are closed on every exit, so a bridge instance is single-use.
     */
    suspend fun run(
        session: VolcRealtimeSession,
        greeting: String,
        counters: CallMediaCounters?,
        onTranscript: (role: String, text: String) -> Unit,
        onFinalTranscript: (role: String, text: String) -> Unit = { _, _ -> },
        awaitFarewellDrain: suspend (CallFarewellFence) -> Boolean = { false },
        commitFarewell: () -> Boolean = { false },
    ) = coroutineScope {
        val playbackQueue = CallPlaybackQueue()
        val playbackWriterLock = Mutex()
        val assistantText = StringBuilder()
        val farewell = CallFarewellPlayback()
        val finished = CompletableDeferred<Unit>()
        // Holds at most one fence job; any event showing the conversation continues cancels it so
        // a stale drain cannot end the call.
        var pendingFarewellFence: Job? = null
        fun cancelPendingFarewellFence() {
            pendingFarewellFence?.cancel()
            pendingFarewellFence = null
        }

        // A fence completes `finished` only if the drain reports true and the commit also returns
        // true; otherwise the call keeps running.
        fun startFarewellFenceIfComplete() {
            val fence = farewell.takeFence() ?: return
            pendingFarewellFence = launch {
                if (!awaitFarewellDrain(fence)) return@launch
                if (commitDrainedFarewell(commitFarewell)) finished.complete(Unit)
            }
        }

        // Blank text is not reported, but the buffer is cleared either way; only a normally ended
        // reply reaches `onFinalTranscript`.
        fun flushAssistantText(permitFarewell: Boolean) {
            if (assistantText.isNotBlank()) {
                val text = assistantText.toString()
                onTranscript("assistant", text)
                if (permitFarewell) {
                    onFinalTranscript("assistant", text)
                }
            }
            assistantText.clear()
        }

        val output = launch(Dispatchers.IO) {
            val buffer = ByteArray(960)
            while (true) {
                // A null chunk ends the writer; every taken chunk is released in the `finally`,
                // even when it is skipped as stale or its write throws.
                val chunk = playbackQueue.take(buffer) ?: return@launch
                try {
                    playbackWriterLock.withLock {
                        // Chunks taken before an `invalidate` are no longer current and are
                        // dropped here without being written.
                        if (playbackQueue.isCurrent(chunk)) {
                            currentCoroutineContext().ensureActive()
                            try {
                                playback.write(buffer, 0, chunk.byteCount)
                            } catch (e: IOException) {
                                // A write failing because of cancellation surfaces as cancellation.
                                currentCoroutineContext().ensureActive()
                                throw e
                            }
                            // Checked again after the write so a writer cancelled mid-write
                            // neither counts the bytes nor continues.
                            currentCoroutineContext().ensureActive()
                            counters?.outputWritten(chunk.byteCount)
                        }
                    }
                } finally {
                    playbackQueue.release(chunk)
                }
            }
        }
        try {
            // The greeting is sent only when non-blank; a refusal throws before capture starts,
            // and the outer `finally` still closes everything.
            if (!session.setMuted(false) || !(greeting.isBlank() || session.sendGreeting(greeting))) {
                throw CallMediaFailure("火山未接受本次通话的开场白")
            }
            val input = launch(Dispatchers.IO) {
                val frame = ByteArray(640)
                var offset = 0
                // Partial reads accumulate at `offset`, e.g. reads of 400 then 240 bytes fill one
                // frame, which is sent only when exactly full.
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = try {
                        capture.read(frame, offset, frame.size - offset)
                    } catch (e: IOException) {
                        // A read failing because of cancellation surfaces as cancellation.
                        currentCoroutineContext().ensureActive()
                        throw e
                    }
                    currentCoroutineContext().ensureActive()
                    if (read < 0) throw CallMediaFailure("运营商音频输入已断开")
                    // A zero-byte read neither advances nor ends the loop; only a negative result
                    // means end of stream.
                    if (read == 0) continue
                    offset += read
                    if (offset == frame.size) {
                        // The frame is counted only after the session accepted it.
                        if (!session.sendPcm16(frame)) throw CallMediaFailure("火山音频输入已中断")
                        counters?.inputAccepted(frame, System.nanoTime())
                        offset = 0
                    }
                }
            }

            val eventReader = launch {
                try {
                    session.events.collect { event ->
                        counters?.eventReceived(event)
                        when (event) {
                            is VolcRealtimeEvent.Audio -> {
                                // A null result means the queue refused the audio; the call is
                                // handed back instead of dropping audio silently.
                                val queuedBytes = playbackQueue.offer(event.pcm)
                                if (queuedBytes == null) {
                                    counters?.outputRejected()
                                    throw CallMediaFailure("通话待播音频积压超过安全上限，已交还系统")
                                }
                                cancelPendingFarewellFence()
                                farewell.audio(event.pcm.size)
                                counters?.outputQueued(queuedBytes)
                            }
                            VolcRealtimeEvent.UserSpeaking,
                            VolcRealtimeEvent.AssistantInterrupted -> {
                                cancelPendingFarewellFence()
                                farewell.cancelCandidate()
                                // Without playback since the last paired flush there is nothing to
                                // stop, so only the partial assistant text is discarded.
                                if (farewell.hasPlaybackSinceFlush) {
                                    // Drop queued audio, then clear again under the writer lock so
                                    // no block already taken is written after the clear.
                                    playbackQueue.invalidate()
                                    if (!interruptPlayback()) {
                                        throw CallMediaFailure("通话音频无法及时停止，已交还系统")
                                    }
                                    // The second clear waits for the writer lock for up to 750 ms;
                                    // a timeout gives null and fails the call like a false result.
                                    val pairedClearCompleted = withTimeoutOrNull(750L) {
                                        playbackWriterLock.withLock { interruptPlayback() }
                                    }
                                    if (pairedClearCompleted != true) {
                                        throw CallMediaFailure("通话音频无法及时停止，已交还系统")
                                    }
                                    farewell.afterPairedFlush()
                                }
                                // Interrupted reply text reaches `onTranscript` but never
                                // `onFinalTranscript`.
                                flushAssistantText(permitFarewell = false)
                            }
                            is VolcRealtimeEvent.UserTranscript -> {
                                cancelPendingFarewellFence()
                                if (event.isFinal) {
                                    farewell.callerFinal(event.text, event.isCompleteFinal)
                                    onTranscript("caller", event.text)
                                    onFinalTranscript("caller", event.text)
                                } else {
                                    farewell.cancelCandidate()
                                }
                            }
                            VolcRealtimeEvent.AssistantAudioStarted -> {
                                cancelPendingFarewellFence()
                                farewell.audioStarted()
                            }
                            VolcRealtimeEvent.AssistantAudioEnded -> {
                                farewell.audioEnded()
                                startFarewellFenceIfComplete()
                            }
                            is VolcRealtimeEvent.AssistantTranscript -> {
                                // Assistant text is capped, e.g. at 230 buffered characters a
                                // 20-character delta adds only 10, and later deltas are dropped
                                // until the next flush.
                                val room = MAX_BUFFERED_TEXT_CHARS - assistantText.length
                                if (room > 0) {
                                    assistantText.append(event.delta.take(room))
                                }
                            }
                            VolcRealtimeEvent.AssistantTextEnded -> {
                                // Must run before the flush, which clears the buffer this reads.
                                farewell.assistantFinal(assistantText.toString())
                                flushAssistantText(permitFarewell = true)
                                startFarewellFenceIfComplete()
                            }
                            is VolcRealtimeEvent.Failed -> throw event.error
                            VolcRealtimeEvent.Closed -> throw CallMediaFailure("火山语音会话已结束，电话由系统处理")
                            else -> Unit
                        }
                    }
                    // The event flow ended without a `Closed` or `Failed` event, which is also
                    // treated as a lost connection.
                    throw CallMediaFailure("火山语音连接已断开，电话由系统处理")
                } catch (e: Throwable) {
                    // Runs for cancellation too: capture stops and any partial reply is reported
                    // as non-final before the error propagates.
                    input.cancel()
                    flushAssistantText(permitFarewell = false)
                    throw e
                }
            }
            try {
                // Only a committed farewell completes this; a failing child cancels the scope and
                // interrupts the wait instead.
                finished.await()
                // Joining lets the reader's catch block flush partial text before `run` returns.
                eventReader.cancelAndJoin()
            } finally {
                cancelPendingFarewellFence()
                eventReader.cancel()
            }
        } finally {
            // Shuts the playback side even when setup failed before the input and event coroutines
            // started.
            playbackQueue.close()
            output.cancel()
            // Cancellation does not unblock a blocked stream read or write, so close both streams.
            runCatching { capture.close() }
            runCatching { playback.close() }
        }
    }
}

/**
 * Upper bound on buffered assistant reply text, counted in `Char`s.
 */
private const val MAX_BUFFERED_TEXT_CHARS = 240

/**
 * Commits a drained farewell once; a commit that throws counts as not committed, so the call keeps
 * running.
 */
private fun commitDrainedFarewell(commitFarewell: () -> Boolean): Boolean =
    runCatching(commitFarewell).getOrDefault(false)
