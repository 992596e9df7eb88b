/*
 * The events a realtime voice session emits: reply audio and its start and end, transcripts of
 * both sides, speech and interruption signals, and the terminal Closed or Failed event.
 */
package com.pelberio.mika.calls

sealed class VolcRealtimeEvent {
    class Audio(val pcm: ByteArray) : VolcRealtimeEvent()
    object InputAudioCommitted : VolcRealtimeEvent()
    object UserSpeaking : VolcRealtimeEvent()
    object UserSpeechEnded : VolcRealtimeEvent()
    object UserTranscriptionEmpty : VolcRealtimeEvent()
    object UserTranscriptionFailed : VolcRealtimeEvent()

    /**
     * The caller's words so far; a final transcript is authoritative when the provider sent it
     * whole instead of it being assembled from deltas.
     */
    class UserTranscript(
        val text: String,
        val final: Boolean,
        val authoritative: Boolean = false,
    ) : VolcRealtimeEvent() {
        val isFinal: Boolean get() = final
        val isCompleteFinal: Boolean get() = final && authoritative
    }

    object AssistantAudioStarted : VolcRealtimeEvent()
    object AssistantAudioEnded : VolcRealtimeEvent()
    object AssistantInterrupted : VolcRealtimeEvent()
    class AssistantTranscript(val delta: String) : VolcRealtimeEvent()
    object AssistantTextEnded : VolcRealtimeEvent()
    class Failed(val error: VolcRealtimeException) : VolcRealtimeEvent()
    object Closed : VolcRealtimeEvent()
}
