/*
 * The engine a choice resolves to at this moment, with everything needed to start it, or
 * Unavailable with the reason.
 */
package com.pelberio.mika.voice

sealed class SpeechEngineSpec {
    enum class Why { Off, SystemUnavailable, DoubaoNotConfigured, BailianNotConfigured, ProviderMissing }

    data class Unavailable(val why: Why) : SpeechEngineSpec()
    data class System(val onDevice: Boolean) : SpeechEngineSpec()
    data class Doubao(val resourceId: String) : SpeechEngineSpec()
    data class FunAsr(val url: String, val language: AsrLanguage) : SpeechEngineSpec()
    data class Bailian(
        val model: String,
        val region: BailianRegion,
        val workspace: String,
        val language: AsrLanguage,
    ) : SpeechEngineSpec()
    data class Provider(
        val provider: com.pelberio.mika.settings.Provider,
        val model: String,
        val method: TranscribeMethod,
    ) : SpeechEngineSpec()
}

/** How a provider model takes audio: the transcription endpoint or chat with audio input. */
enum class TranscribeMethod { Transcriptions, ChatAudio }
