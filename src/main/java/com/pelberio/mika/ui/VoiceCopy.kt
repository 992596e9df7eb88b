/*
 * Voice input's short messages: nothing was recognised, and why recognition failed. Plain text
 * like the other capsule copy; the two common failures that need action use string resources
 * where they are shown.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.voice.SpeechFailure

internal object VoiceCopy {
    const val NO_MATCH = "Didn't catch that. Try again."

    fun failure(why: SpeechFailure): String = when (why) {
        is SpeechFailure.Unavailable -> "Voice input isn't set up."
        SpeechFailure.NoPermission -> "Microphone access is off."
        SpeechFailure.MicUnavailable -> "The microphone is busy."
        SpeechFailure.Network -> "No connection for voice input."
        is SpeechFailure.Provider -> "The speech service failed."
        is SpeechFailure.System -> "Speech recognition failed (${why.code})."
    }
}
