/*
 * Hold-to-talk from the capsule. begin checks the microphone permission and the speech engine,
 * then starts listening; move tracks the finger over the panel's cancel and edit targets; finish
 * stops listening and, once the recogniser settles on Done or Problem, hands the result with its
 * drop to onTalk; abort drops the session. [active] is Compose state the panel and the controller
 * watch; onTalk is also told (with no result) whenever listening starts or stops.
 */
package com.pelberio.mika.capsule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CapsuleTalk(
    private val context: Context,
    private val voice: () -> VoiceSource,
    private val scope: CoroutineScope,
    private val onTalk: (CapsuleVoice.Drop?, HoldToTalk.State?) -> Unit,
) {
    sealed interface Begin {
        data object Started : Begin
        data object NoPermission : Begin
        data class Unavailable(val why: SpeechEngineSpec.Why) : Begin
    }

    var active by mutableStateOf(false)
        private set
    var byTouch by mutableStateOf(false)
        private set
    var released by mutableStateOf(false)
        private set
    /** Where the finger is heading, shown by the panel. */
    var hover by mutableStateOf(CapsuleVoice.Drop.Send)
        private set
    var title by mutableStateOf("")
        private set

    /** The panel's targets in screen pixels, reported by the panel as it lays out. */
    var cancelAt: Rect? = null
    var editAt: Rect? = null

    private var hold: HoldToTalk? = null
    private var watch: Job? = null
    private var drop = CapsuleVoice.Drop.Send

    /** The recogniser's state, for the panel; null while not talking. */
    val state: StateFlow<HoldToTalk.State>? get() = hold?.state

    fun begin(title: String, byTouch: Boolean): Begin {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return Begin.NoPermission
        }
        val source = voice()
        (source.spec() as? SpeechEngineSpec.Unavailable)?.let { return Begin.Unavailable(it.why) }
        abort()
        val h = HoldToTalk(source, scope)
        hold = h
        this.title = title
        this.byTouch = byTouch
        released = false
        hover = CapsuleVoice.Drop.Send
        drop = CapsuleVoice.Drop.Send
        h.press()
        active = true
        onTalk(null, null)
        watch = scope.launch {
            h.state.collect { s ->
                if (s is HoldToTalk.State.Done || s is HoldToTalk.State.Problem) end(drop, s)
            }
        }
        return Begin.Started
    }

    fun move(rawX: Float, rawY: Float, slop: Int) {
        hover = CapsuleVoice.drop(rawX, rawY, cancelAt, editAt, slop)
    }

    /** Stops listening; a Cancel drop ends at once, the others wait for the transcript. */
    fun finish(drop: CapsuleVoice.Drop) {
        val h = hold ?: return
        if (drop == CapsuleVoice.Drop.Cancel) {
            abort()
            return
        }
        this.drop = drop
        released = true
        h.release()
    }

    /** Drops the session without a result. */
    fun abort() {
        val h = hold ?: return
        watch?.cancel()
        h.cancel()
        end(CapsuleVoice.Drop.Cancel, HoldToTalk.State.Idle)
    }

    private fun end(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
        watch?.cancel()
        watch = null
        hold = null
        active = false
        released = false
        byTouch = false
        cancelAt = null
        editAt = null
        onTalk(drop, state)
    }
}
