/*
 * Voice input's short messages: nothing was recognised, and why recognition failed, read from
 * string resources; the two common failures that need action use their own string resources
 * where they are shown.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.voice.SpeechFailure

internal object VoiceCopy {
    val NO_MATCH get() = tr(R.string.voice_no_match)

    fun failure(why: SpeechFailure): String = when (why) {
        is SpeechFailure.Unavailable -> tr(R.string.voice_failure_unavailable)
        SpeechFailure.NoPermission -> tr(R.string.voice_failure_no_permission)
        SpeechFailure.MicUnavailable -> tr(R.string.voice_failure_mic_unavailable)
        SpeechFailure.Network -> tr(R.string.voice_failure_network)
        is SpeechFailure.Provider -> tr(R.string.voice_failure_provider)
        is SpeechFailure.System -> tr(R.string.voice_failure_system, why.code)
    }
}
