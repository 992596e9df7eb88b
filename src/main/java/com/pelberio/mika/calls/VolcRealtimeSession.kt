/*
 * Runs one realtime voice session over an OkHttp WebSocket, turning the listener's text frames
 * into a bounded stream of session events and sending audio, greeting and mute frames back out.
 * Every listener callback and every public send method holds the same lock on the session, so
 * phase changes and the per-turn audio and transcript fields change one caller at a time. The
 * phase moves from connecting through creating to active, and then through one or two ending
 * phases to ended. end() is the only place that reaches ENDED: it closes the event channel, picks
 * the terminal event and completes both deferreds. A watchdog on a shared IO scope forces end() if
 * a graceful close stalls.
 */
package com.pelberio.mika.calls

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/** Owns one OkHttp WebSocket and implements Volcengine's client-event state machine. */
class VolcRealtimeSession internal constructor(
    private val config: VolcRealtimeConfig,
    private val closeTimeoutMs: Long,
) : AutoCloseable {
    /** Lifecycle of one realtime WebSocket. */
    private enum class Phase { CONNECTING, CREATING, ACTIVE, ENDING_SESSION, ENDING_SOCKET, ENDED }

    /**
     * Completed by the first session.created while creating; end() completes it exceptionally,
     * which has no effect once it has already completed.
     */
    private val ready = CompletableDeferred<Unit>()
    private val closed = CompletableDeferred<Unit>()
    // The terminal close/failure event is kept out of this channel and emitted after it drains.
    // Once close() is requested, still-buffered media is discarded.
    private val output = Channel<VolcRealtimeEvent>(32)
    /**
     * Set on the first collection so that a second collector of events fails its check instead of
     * splitting the channel.
     */
    private val collecting = AtomicBoolean(false)
    private var socket: WebSocket? = null
    private var phase = Phase.CONNECTING
    /**
     * Incremented by nextId(), so frames get ids mika_1, mika_2 and so on in send order.
     */
    private var sequence = 0L
    private var muted = false
    private var audioActive = false
    /**
     * True after an interruption until the next output_audio.started, so audio deltas that arrive
     * in between are dropped.
     */
    private var waitForAudioStart = false
    /**
     * Response whose audio was cut off; its later started, delta and canceled frames are ignored.
     */
    private var interruptedAudioId: String? = null
    private var audioId: String? = null
    private var currentUserItem: String? = null
    private var userText = StringBuilder()
    private var closeWatchdog: Job? = null
    /**
     * Volatile because the collector in events reads it without holding the lock.
     */
    @Volatile private var discardPending = false
    /**
     * Written by end() before the channel is closed, so the collector reads the final value after
     * the loop drains.
     */
    private var terminal: VolcRealtimeEvent = VolcRealtimeEvent.Closed

    val events: Flow<VolcRealtimeEvent> = flow {
        check(collecting.compareAndSet(false, true)) { "Realtime events have one consumer" }
        for (event in output) {
            // Events still buffered when close() or a backpressure failure sets discardPending are
            // skipped, but the loop keeps draining until the channel closes.
            if (!discardPending) emit(event)
        }
        emit(terminal)
    }

    /** Suspends until the server accepts the session configuration. */
    internal suspend fun awaitReady() = ready.await()

    /** Suspends until terminal cleanup finishes, including graceful-close timeout. */
    suspend fun awaitClosed() = closed.await()

    /**
     * Closing twice, or closing while a close is already under way, does nothing.
     */
    override fun close(): Unit = synchronized(this) {
        if (phase == Phase.ENDED) return
        discardPending = true
        when (phase) {
            Phase.ACTIVE, Phase.CREATING -> {
                // Ask the provider to end the session; the watchdog bounds the wait.
                phase = Phase.ENDING_SESSION
                // If the close frame cannot be sent, send() has already aborted and ended the
                // session, so no watchdog is armed.
                if (send(VolcRealtimeProtocol.close(nextId()))) armCloseWatchdog()
            }
            // Before the socket opens there is no session to end, so the socket is cancelled and
            // the session ends as a plain close.
            Phase.CONNECTING -> end(null, cancelSocket = true)
            Phase.ENDING_SESSION, Phase.ENDING_SOCKET, Phase.ENDED -> Unit
        }
    }

    /**
     * Can race with onOpen; either path stores the same socket, and after ENDED the socket is
     * cancelled instead.
     */
    internal fun attach(webSocket: WebSocket) = synchronized(this) {
        // A socket handed over after the session has already ended is cancelled.
        if (phase == Phase.ENDED) webSocket.cancel() else socket = webSocket
    }

    internal val listener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = opened(webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) = received(text)

        // Takes the session lock because invalidFrame() expects its caller to hold it.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@VolcRealtimeSession) {
            // Binary server frames are not expected and are treated as invalid.
            invalidFrame()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closing(webSocket, code)

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = socketClosed(code)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val status = response?.code
            // Release the failed handshake's response body.
            response?.close()
            // A failed handshake with status 401 maps to AUTH, and a failure with no response at
            // all maps to NETWORK.
            val kind = when (status) {
                401, 403 -> VolcRealtimeException.Kind.AUTH
                429 -> VolcRealtimeException.Kind.RATE_LIMITED
                null -> VolcRealtimeException.Kind.NETWORK
                else -> VolcRealtimeException.Kind.PROVIDER
            }
            abort(VolcRealtimeException(kind, status?.toLong()))
        }
    }

    /**
     * An open that arrives after close() or a failure has moved the phase on is cancelled rather
     * than used.
     */
    private fun opened(webSocket: WebSocket): Unit = synchronized(this) {
        if (phase != Phase.CONNECTING) {
            webSocket.cancel()
            return
        }
        socket = webSocket
        phase = Phase.CREATING
        // If this send fails, send() aborts and the session never reaches CREATING's reply.
        send(VolcRealtimeProtocol.create(nextId(), config))
    }

    /** Sends an even-sized PCM16 chunk of 2 to 3200 bytes; returns false if it was not sent. */
    fun sendPcm16(bytes: ByteArray, byteCount: Int = bytes.size): Boolean = synchronized(this) {
        // For example, 3201 bytes, an odd count of 3, or a count larger than the array all return
        // false without ending the session.
        if (phase != Phase.ACTIVE || muted ||
            byteCount !in 2..3200 ||
            byteCount > bytes.size || byteCount % 2 != 0
        ) return false
        return send(VolcRealtimeProtocol.audio(nextId(), bytes, byteCount))
    }

    /** Sends a caller greeting once the provider has acknowledged this conversation. */
    fun sendGreeting(text: String): Boolean = synchronized(this) {
        if (phase != Phase.ACTIVE ||
            text.isBlank() ||
            text.length > 1024
        ) {
            return false
        }
        return send(VolcRealtimeProtocol.greeting(nextId(), text))
    }

    fun setMuted(muted: Boolean): Boolean = synchronized(this) {
        if (phase != Phase.ACTIVE) return false
        // Asking for the current state succeeds without sending a frame.
        if (this.muted == muted) return true
        val sent = send(VolcRealtimeProtocol.mute(nextId(), muted))
        // The local flag changes only after the frame is queued, so a failed send leaves it
        // unchanged.
        if (sent) this.muted = muted
        return sent
    }

    internal fun abort(error: VolcRealtimeException) = synchronized(this) {
        // Once close() has been requested, the teardown ends as a normal close rather than a failure.
        end(error.takeUnless { discardPending }, cancelSocket = true)
    }

    /**
     * Callers hold the lock; a bad frame while ending is ignored so that teardown is not turned
     * into a protocol failure.
     */
    private fun invalidFrame() {
        if (phase == Phase.CREATING || phase == Phase.ACTIVE) {
            abort(VolcRealtimeException(VolcRealtimeException.Kind.PROTOCOL))
        }
    }

    private fun received(text: String): Unit = synchronized(this) {
        // Frames that arrive after the session closed or while the socket is shutting down are
        // dropped unparsed.
        if (phase == Phase.ENDED || phase == Phase.ENDING_SOCKET) return
        val frame = VolcRealtimeProtocol.parse(text)
        if (frame == null) {
            invalidFrame()
            return
        }
        when (VolcRealtimeProtocol.string(frame, "type")) {
            "session.created" -> {
                if (phase == Phase.CREATING) {
                    phase = Phase.ACTIVE
                    ready.complete(Unit)
                }
            }
            "error" -> {
                // An error frame always ends the session; code 429 maps to RATE_LIMITED and any
                // other code, including none, maps to PROVIDER.
                val code = VolcRealtimeProtocol.errorCode(frame)
                val kind = when (code) {
                    401L, 403L -> VolcRealtimeException.Kind.AUTH
                    429L -> VolcRealtimeException.Kind.RATE_LIMITED
                    else -> VolcRealtimeException.Kind.PROVIDER
                }
                abort(VolcRealtimeException(kind, code))
                return
            }
            "session.closed" -> {
                // A close before the session was ever created is a provider failure; afterwards it
                // starts a graceful socket close.
                if (phase == Phase.CREATING) {
                    abort(VolcRealtimeException(VolcRealtimeException.Kind.PROVIDER))
                } else {
                    phase = Phase.ENDING_SOCKET
                    armCloseWatchdog()
                    // close() returns false when the socket is already closing or gone, and in
                    // that case the session ends at once.
                    if (socket?.close(1000, null) != true) end(null, cancelSocket = true)
                }
                // Nothing after the session has closed is emitted.
                return
            }
        }
        // Only an active session publishes; session.created falls through here but matches nothing
        // below.
        if (phase != Phase.ACTIVE) return
        // A blank response id is treated the same as no id.
        val responseId = VolcRealtimeProtocol.string(frame, "response_id")?.ifBlank { null }
        when (VolcRealtimeProtocol.string(frame, "type")) {
            "input_audio_buffer.committed" -> publish(VolcRealtimeEvent.InputAudioCommitted)

            "conversation.item.input_audio_transcription.started" -> {
                currentUserItem = VolcRealtimeProtocol.string(frame, "item_id")?.ifEmpty { null }
                userText = StringBuilder()
                // User speech cuts off any assistant audio in progress.
                interruptAudio()
                publish(VolcRealtimeEvent.UserSpeaking)
            }
            "conversation.item.input_audio_transcription.delta" -> {
                val item = VolcRealtimeProtocol.string(frame, "item_id")?.ifEmpty { null }
                if (item != null && item != currentUserItem) {
                    currentUserItem = item
                    userText = StringBuilder()
                }
                val delta = VolcRealtimeProtocol.string(frame, "delta") ?: return
                // For example, with 16380 characters buffered and a 10-character delta, only 4
                // characters are appended; after that, remaining is 0 and deltas publish nothing.
                val remaining = MAX_TRANSCRIPT_CHARS - userText.length
                if (remaining > 0 && delta.isNotEmpty()) {
                    userText.append(delta, 0, minOf(remaining, delta.length))
                    publish(VolcRealtimeEvent.UserTranscript(userText.toString(), final = false))
                }
            }
            "conversation.item.input_audio_transcription.completed" -> {
                val explicit = VolcRealtimeProtocol.string(
                    frame, "transcript") ?: VolcRealtimeProtocol.string(frame, "text")
                // Falls back to the accumulated deltas when the server sends no non-blank
                // transcript.
                val displayed = explicit?.takeIf { it.isNotBlank() } ?: userText.toString()
                // Reset for the next utterance.
                currentUserItem = null
                userText = StringBuilder()
                if (displayed.isNotBlank()) {
                    val bounded = displayed.take(MAX_TRANSCRIPT_CHARS)
                    publish(VolcRealtimeEvent.UserTranscript(
                        bounded,
                        final = true,
                        authoritative = !explicit.isNullOrBlank() &&
                            explicit.length <= MAX_TRANSCRIPT_CHARS,
                    ))
                }
                publish(VolcRealtimeEvent.UserSpeechEnded)
                // The speech-ended event always comes before the empty-transcription event.
                if (displayed.isBlank()) publish(VolcRealtimeEvent.UserTranscriptionEmpty)
            }
            "conversation.item.input_audio_transcription.failed" -> {
                // Drop accumulated text after a transcription failure.
                currentUserItem = null
                userText = StringBuilder()
                publish(VolcRealtimeEvent.UserSpeechEnded)
                publish(VolcRealtimeEvent.UserTranscriptionFailed)
            }

            "response.output_audio.started" -> {
                // The interrupted response's start is ignored without clearing waitForAudioStart.
                if (responseId != null && responseId == interruptedAudioId) return
                waitForAudioStart = false
                // A repeated start for the response already playing publishes nothing more.
                if (audioActive && (responseId == null || responseId == audioId)) return
                audioId = responseId
                audioActive = true
                publish(VolcRealtimeEvent.AssistantAudioStarted)
            }
            "response.output_audio.delta" -> {
                // Deltas are dropped until a new start arrives, and deltas of the interrupted
                // response are dropped as well.
                if (waitForAudioStart || responseId != null && responseId == interruptedAudioId) return
                val pcm = VolcRealtimeProtocol.pcm(frame)
                if (pcm == null) {
                    invalidFrame()
                    return
                }
                if (pcm.isEmpty()) return
                // A delta without a preceding start still publishes AssistantAudioStarted once.
                if (!audioActive) {
                    audioActive = true
                    publish(VolcRealtimeEvent.AssistantAudioStarted)
                }
                if (responseId != null) audioId = responseId
                publish(VolcRealtimeEvent.Audio(pcm))
            }
            "response.output_audio.done" -> {
                // A done frame for some other response is ignored while the current response's id
                // is known.
                if (!audioActive || responseId != null && responseId != audioId && audioId != null) return
                audioActive = false
                audioId = null
                publish(VolcRealtimeEvent.AssistantAudioEnded)
            }
            "response.canceled" -> {
                // A cancel for the interrupted response, or for a response other than the one
                // playing, is ignored.
                if (responseId != null && (responseId == interruptedAudioId || audioId != null && responseId != audioId)) {
                    return
                }
                interruptAudio()
                publish(VolcRealtimeEvent.AssistantInterrupted)
            }
            "response.output_text.delta" -> VolcRealtimeProtocol.string(frame, "delta")
                ?.takeIf(String::isNotEmpty)?.let { publish(VolcRealtimeEvent.AssistantTranscript(it)) }
            "response.output_text.done" -> publish(VolcRealtimeEvent.AssistantTextEnded)
        }
    }

    /** Drops a local playback epoch and waits for the new response's lifecycle event. */
    private fun interruptAudio() {
        // Does nothing when no audio is playing, so waitForAudioStart is only set after an actual
        // cut.
        if (!audioActive) return
        interruptedAudioId = audioId
        audioActive = false
        audioId = null
        waitForAudioStart = true
    }

    /**
     * A close from the peer during setup always fails the session, whatever its code.
     */
    private fun closing(webSocket: WebSocket, code: Int): Unit = synchronized(this) {
        if (phase == Phase.ENDED) return
        // After setup, a requested close or a normal close code gets a bounded graceful
        // shutdown; anything else fails the session.
        if (phase != Phase.CONNECTING && phase != Phase.CREATING && (discardPending || code == 1000)) {
            phase = Phase.ENDING_SOCKET
            armCloseWatchdog()
            webSocket.close(1000, null)
        } else {
            abort(VolcRealtimeException(VolcRealtimeException.Kind.NETWORK, code.toLong()))
        }
    }

    /**
     * When the phase is ENDING_SOCKET or ENDING_SESSION, any code counts as a clean end; a close
     * from CREATING, or a non-1000 code while active, becomes a NETWORK failure.
     */
    private fun socketClosed(code: Int) = synchronized(this) {
        // A requested close, or a normal close of an active session, ends without an error.
        val error = if (phase == Phase.ENDING_SOCKET || phase == Phase.ENDING_SESSION ||
            (phase == Phase.ACTIVE && code == 1000)
        ) null else VolcRealtimeException(VolcRealtimeException.Kind.NETWORK, code.toLong())
        end(error)
    }

    /**
     * trySend fails when the 32-event buffer is full or the channel is closed; a full buffer ends
     * the session with BACKPRESSURE and drops buffered events.
     */
    private fun publish(event: VolcRealtimeEvent) {
        if (phase != Phase.ACTIVE) return
        if (output.trySend(event).isFailure) {
            end(VolcRealtimeException(VolcRealtimeException.Kind.BACKPRESSURE), true, dropMedia = true)
        }
    }

    /**
     * The limit compares the socket's queued bytes with the frame's character count; callers hold
     * the lock, and a failure always ends the session.
     */
    private fun send(frame: String): Boolean {
        val current = socket
        if (current == null || current.queueSize() + frame.length > MAX_SEND_QUEUE_BYTES ||
            !current.send(frame)
        ) {
            // The queue size is read again to tell backpressure apart from a rejected send on a
            // closed socket.
            val kind = if (current != null && current.queueSize() + frame.length > MAX_SEND_QUEUE_BYTES) {
                VolcRealtimeException.Kind.BACKPRESSURE
            } else VolcRealtimeException.Kind.NETWORK
            abort(VolcRealtimeException(kind))
            return false
        }
        return true
    }

    private fun nextId(): String {
        sequence += 1
        return "mika_$sequence"
    }

    /**
     * Armed at most once per session; when closeTimeoutMs passes, the socket is cancelled and the
     * session ends as a plain close.
     */
    private fun armCloseWatchdog() {
        if (closeWatchdog != null) return
        closeWatchdog = cleanupScope.launch {
            delay(closeTimeoutMs)
            synchronized(this@VolcRealtimeSession) { end(null, cancelSocket = true) }
        }
    }

    /**
     * Later calls return at once, so only the first error or close decides the terminal event.
     */
    private fun end(
        error: VolcRealtimeException?,
        cancelSocket: Boolean = false,
        dropMedia: Boolean = false,
    ) {
        if (phase == Phase.ENDED) return
        phase = Phase.ENDED
        closeWatchdog?.cancel()
        val current = socket
        socket = null
        if (cancelSocket) current?.cancel()
        if (dropMedia) discardPending = true
        terminal = error?.let(VolcRealtimeEvent::Failed) ?: VolcRealtimeEvent.Closed
        output.close()
        // If the session ends before it is ready, awaitReady throws the error, or NETWORK when the
        // end was a clean close.
        ready.completeExceptionally(error ?: VolcRealtimeException(VolcRealtimeException.Kind.NETWORK))
        closed.complete(Unit)
    }

    private companion object {
        // Upper bound on bytes queued for sending on the socket.
        const val MAX_SEND_QUEUE_BYTES = 32 * 1024
        const val MAX_TRANSCRIPT_CHARS = 16 * 1024
        /**
         * Shared by every session and never cancelled; only the individual watchdog jobs are
         * cancelled.
         */
        val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
