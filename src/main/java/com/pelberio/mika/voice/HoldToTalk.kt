/*
 * The press-and-hold voice gesture as a state machine over one SpeechSession: press starts a
 * session from the voice source, release asks it for the final text, cancel drops it. state
 * follows the session's events; an empty final text becomes a Problem without a reason, which
 * callers show as "nothing recognised". join appends recognised text to a draft.
 */
package com.pelberio.mika.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HoldToTalk(private val source: VoiceSource, private val scope: CoroutineScope) {
    sealed class State {
        data object Idle : State()
        data class Listening(val level: Float, val stable: String, val tail: String) : State()
        data object Converting : State()
        data class Done(val text: String) : State()

        /** [why] is null when nothing was recognised. */
        data class Problem(val why: SpeechFailure?) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    private var session: SpeechSession? = null
    private var job: Job? = null

    /** Starts listening; an earlier session is discarded. */
    fun press(language: String? = null) {
        cancel()
        val s = source.start(language)
        session = s
        _state.value = State.Listening(0f, "", "")
        job = scope.launch {
            s.events.collect { e ->
                val now = _state.value
                _state.value = when (e) {
                    is SpeechEvent.Level -> (now as? State.Listening)?.copy(level = e.level) ?: now
                    is SpeechEvent.Partial -> (now as? State.Listening)?.copy(stable = e.stable, tail = e.tail) ?: now
                    SpeechEvent.Converting -> State.Converting
                    is SpeechEvent.Final -> if (e.text.isBlank()) State.Problem(null) else State.Done(e.text)
                    is SpeechEvent.Failed -> State.Problem(e.failure)
                }
            }
        }
    }

    /** Stops listening; the state moves on to Done or Problem. */
    fun release() {
        session?.release()
    }

    /** Drops the session and returns to Idle. */
    fun cancel() {
        job?.cancel()
        session?.cancel()
        job = null
        session = null
        _state.value = State.Idle
    }

    companion object {
        /** [text] appended to [draft], with a space only between two Latin words. */
        fun join(draft: String, text: String): String = joinAsr(listOf(draft, text))
    }
}
