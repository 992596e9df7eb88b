/*
 * Runs one live speech-to-text session. The init block starts the recorder, forwards its levels as
 * Level events and launches runSession. runSession connects, sends the opening messages and waits
 * for Started. It then runs a reader of transcript updates alongside a sender that turns recorder
 * chunks into paced, fixed-size PCM packets. When the chunk stream ends, release's call to
 * recorder.stop lets the sender send the closing messages and start the final wait. All outcomes
 * go through the shared SessionEvents instance, and cancel tears down every job.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

/**
 * A live transcription session: streams microphone audio over a socket and publishes partial and
 * final transcripts.
 */
class LiveSpeech(
    private val recorder: StreamingRecorder,
    private val protocol: LiveAsrProtocol,
    private val connect: suspend () -> LiveAsrSocket,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val connectTimeoutMs: Long = 10_000,
    private val finalTimeoutMs: Long = 10_000,
    private val packetSamples: Int = PACKET_SAMPLES,
) : SpeechSession {

    override val live = true
    override val unlimited = true

    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow

    /**
     * released makes release run once; the three jobs are kept so cancel can stop whichever of
     * them exist.
     */
    private var released = false
    private var work: Job? = null
    private var stopping: Job? = null
    private var levels: Job? = null

    init {
        // If the microphone fails, the session finishes at once and no jobs start, so cancel's
        // null-safe calls skip them.
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
            work = scope.launch { runSession() }
        }
    }

    private suspend fun runSession() {
        var socket: LiveAsrSocket? = null
        try {
            val connection = withTimeout(connectTimeoutMs) { connect() }
            // socket is set only after a successful connect, so the finally block closes only a
            // real connection.
            socket = connection
            for (text in protocol.opening()) connection.sendText(text)
            // Audio is streamed only after the provider reports the session as started.
            var confirmed = LiveAsrUpdate.Text(stable = "", tail = "")
            // The handshake gets its own connectTimeoutMs budget, separate from the connect call,
            // so setup can take up to twice that long.
            withTimeout(connectTimeoutMs) {
                while (true) {
                    when (val update = protocol.read(connection.incoming.receive())) {
                        LiveAsrUpdate.Started -> break
                        is LiveAsrUpdate.Text -> confirmed = update
                        is LiveAsrUpdate.Ended -> throw IOException("ASR ended before start")
                        LiveAsrUpdate.None -> Unit
                    }
                }
            }
            // coroutineScope ties the reader and sender to this call, so an exception in either
            // cancels the other and reaches the catches below.
            coroutineScope {
                // Reads transcript updates until the final text; throws if the socket closes first.
                val results = async {
                    for (message in connection.incoming) {
                        when (val update = protocol.read(message)) {
                            is LiveAsrUpdate.Text -> if (update != confirmed) {
                                confirmed = update
                                // An all-empty update still replaces confirmed but is not sent.
                                if (update.stable.isNotEmpty() || update.tail.isNotEmpty()) {
                                    out.send(SpeechEvent.Partial(update.stable, update.tail))
                                }
                            }
                            is LiveAsrUpdate.Ended -> {
                                // Without a final text, fall back to the last partial.
                                return@async (update.text ?: joinAsr(
                                    listOf(confirmed.stable, confirmed.tail),
                                )).trim()
                            }
                            LiveAsrUpdate.Started, LiveAsrUpdate.None -> Unit
                        }
                    }
                    // Reached when the channel closes without an Ended update.
                    throw IOException("ASR closed before final result")
                }
                // Completed once every frame and the closing messages have been written.
                val flushed = CompletableDeferred<Unit>()
                val sender = launch {
                    // One reusable buffer; exactly `packetSamples` per packet even across chunk
                    // boundaries.
                    val buffer = ShortArray(packetSamples)
                    // filled counts the samples currently in buffer; nextSendAt starts at 0, so
                    // the first packet goes out without waiting.
                    var filled = 0
                    var nextSendAt = 0L

                    // Paces packets on the monotonic clock: waits until the scheduled send time,
                    // then schedules the next packet `packetGapMs` after this one.
                    suspend fun send(count: Int) {
                        val wait = nextSendAt - System.nanoTime()
                        // Nanoseconds are rounded up to whole milliseconds: a wait of 1_500_000 ns
                        // delays 2 ms.
                        if (wait > 0) delay((wait + 999_999) / 1_000_000)
                        connection.sendAudio(pcmBytes(buffer, count))
                        // The gap is measured from when this send returns.
                        nextSendAt = System.nanoTime() + protocol.packetGapMs * 1_000_000
                    }

                    for (chunk in recorder.chunks) {
                        var offset = 0
                        while (offset < chunk.size) {
                            // With 1600-sample packets, filled 1000 and a 1000-sample chunk, take
                            // is 600. That fills and sends a packet, and the next pass copies the
                            // remaining 400 into the emptied buffer.
                            val take = min(buffer.size - filled, chunk.size - offset)
                            chunk.copyInto(buffer, filled, offset, offset + take)
                            filled += take; offset += take
                            if (filled == buffer.size) {
                                send(filled)
                                filled = 0
                            }
                        }
                    }
                    // The last packet may be shorter than packetSamples.
                    if (filled > 0) send(filled)
                    for (text in protocol.closing()) connection.sendText(text)
                    flushed.complete(Unit)
                }
                // Either the result arrives, or all audio has been sent and the result gets
                // `finalTimeoutMs` to arrive.
                try {
                    // If the result arrives first, it is used directly. If all audio is flushed
                    // first, the result has finalTimeoutMs more to arrive, and a timeout is
                    // reported as Network.
                    val text = select<String> {
                        results.onAwait { it }
                        flushed.onAwait { withTimeout(finalTimeoutMs) { results.await() } }
                    }
                    out.finish(SpeechEvent.Final(text))
                } finally {
                    // Stops the sender even when the result arrived before all audio was sent.
                    sender.cancelAndJoin()
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the CancellationException catch, because
            // TimeoutCancellationException is a subclass and would otherwise be rethrown.
            out.finish(SpeechEvent.Failed(SpeechFailure.Network))
        } catch (e: CancellationException) {
            // Real cancellation propagates without emitting Failed.
            throw e
        } catch (e: LiveAsrError) {
            out.finish(SpeechEvent.Failed(
                SpeechFailure.Provider(
                    if (e.auth) ModelError.Auth() else ModelError.BadResponse("ASR error ${e.code}"),
                ),
            ))
        } catch (e: ModelError) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
        } catch (e: IOException) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Network))
        } catch (e: Exception) {
            // Any other exception is reported as an invalid response.
            out.finish(SpeechEvent.Failed(
                SpeechFailure.Provider(ModelError.BadResponse("Invalid ASR response")),
            ))
        } finally {
            // Runs on every outcome, including cancellation.
            socket?.close()
            levels?.cancel()
            recorder.cancel()
        }
    }

    /** Stops recording; the session still finishes with a final transcript. */
    @Synchronized
    override fun release() {
        // Does nothing once the session has finished or been cancelled.
        if (released || out.finished || out.cancelled) return
        released = true
        out.send(SpeechEvent.Converting)
        // No more Level events after Converting.
        levels?.cancel()
        // release does not suspend, so stop runs on the scope, and the job is kept so cancel can
        // abort it.
        stopping = scope.launch { recorder.stop() }
    }

    /** Discards the session. */
    @Synchronized
    override fun cancel() {
        // Cleanup runs only when out.cancel() returns true.
        if (!out.cancel()) return
        work?.cancel(); levels?.cancel(); stopping?.cancel(); recorder.cancel()
    }

    companion object {
        const val PACKET_SAMPLES = 1600
    }
}
