/*
 * The session contract every speech engine fulfils: a flow of events (input level, partial
 * transcript, converting, final text or failure), release to stop listening and get the final
 * text, and cancel to discard. SessionEvents is the shared event pipe that sessions publish
 * through; FailedSession is a session that has already failed before any audio was opened.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow

/** One voice input: events until a [SpeechEvent.Final] or [SpeechEvent.Failed]. */
interface SpeechSession {
    /** Partial transcripts arrive while the user speaks. */
    val live: Boolean

    /** No recording length limit applies. */
    val unlimited: Boolean
    val events: Flow<SpeechEvent>

    /** Stops listening; the session still ends with a final transcript or a failure. */
    fun release()

    /** Discards the session without a result. */
    fun cancel()
}

sealed class SpeechEvent {
    /** Input loudness from 0 to 1. */
    data class Level(val level: Float) : SpeechEvent()

    /** [stable] will not change any more; [tail] may still be revised. */
    data class Partial(val stable: String, val tail: String) : SpeechEvent()

    /** Listening has stopped and the audio is being turned into text. */
    data object Converting : SpeechEvent()

    /** The transcript; empty when nothing was recognised. */
    data class Final(val text: String) : SpeechEvent()
    data class Failed(val failure: SpeechFailure) : SpeechEvent()
}

sealed class SpeechFailure {
    /** The chosen engine cannot run; [why] says what is missing. */
    data class Unavailable(val why: SpeechEngineSpec.Why) : SpeechFailure()
    data object NoPermission : SpeechFailure()
    data object MicUnavailable : SpeechFailure()
    data object Network : SpeechFailure()
    data class Provider(val error: ModelError) : SpeechFailure()

    /** The system recogniser reported an error code of SpeechRecognizer. */
    data class System(val code: Int) : SpeechFailure()
}

/**
 * The event pipe of one session. Events after finish or cancel are dropped; finish and cancel
 * each close the flow once.
 */
class SessionEvents {
    private val channel = Channel<SpeechEvent>(Channel.UNLIMITED)
    val flow: Flow<SpeechEvent> = channel.receiveAsFlow()

    @Volatile var finished = false
        private set
    @Volatile var cancelled = false
        private set

    @Synchronized
    fun send(event: SpeechEvent) {
        if (!finished && !cancelled) channel.trySend(event)
    }

    /** Sends the last event and closes the flow. */
    @Synchronized
    fun finish(event: SpeechEvent) {
        if (finished || cancelled) return
        finished = true
        channel.trySend(event)
        channel.close()
    }

    /** Closes the flow without a result; false when the session had already ended. */
    @Synchronized
    fun cancel(): Boolean {
        if (finished || cancelled) return false
        cancelled = true
        channel.close()
        return true
    }
}

/** A session that failed before it began; it emits only its failure. */
class FailedSession(failure: SpeechFailure) : SpeechSession {
    override val live = false
    override val unlimited = false
    override val events: Flow<SpeechEvent> = flowOf(SpeechEvent.Failed(failure))
    override fun release() = Unit
    override fun cancel() = Unit
}
