/*
 * What the speech picker lists and says: each provider with its models that take audio, how such
 * a model is called, and the text for a failed live-service probe.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Provider

object SpeechOptions {
    data class Group(val provider: Provider, val models: List<String>)

    /** Name parts of models served through the transcription endpoint. */
    private val TRANSCRIBE = listOf("whisper", "transcribe", "voxtral", "paraformer", "sensevoice", "asr")

    /** Name parts of chat models that accept audio input. */
    private val AUDIO_CHAT = listOf("audio")

    /** Every provider, with those of its listed models that can turn speech into text. */
    fun groups(providers: List<Provider>): List<Group> = providers.map { p ->
        Group(p, p.models.orEmpty().map { it.id }.filter { id ->
            val lower = id.lowercase()
            (TRANSCRIBE + AUDIO_CHAT).any { it in lower }
        })
    }

    fun method(model: String): TranscribeMethod {
        val lower = model.lowercase()
        return if (TRANSCRIBE.any { it in lower }) TranscribeMethod.Transcriptions else TranscribeMethod.ChatAudio
    }

    /** The message shown under the live-service form when its test failed. */
    fun probeFailure(failure: SpeechFailure): String = when (failure) {
        is SpeechFailure.Provider ->
            if (failure.error is ModelError.Auth) tr(R.string.speech_live_auth)
            else failure.error.message.orEmpty()
        SpeechFailure.Network -> "无法连接语音服务，请检查地址和网络。"
        SpeechFailure.NoPermission, SpeechFailure.MicUnavailable, is SpeechFailure.System,
        is SpeechFailure.Unavailable -> tr(R.string.op_failed)
    }
}
