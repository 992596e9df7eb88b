/*
 * The user's stored speech engine choice: off, automatic, the system recogniser, Doubao, a FunASR
 * server, a Bailian region or a provider's transcription model.
 */
package com.pelberio.mika.voice

sealed class SpeechChoice {
    data object Off : SpeechChoice()

    /** The system recogniser when it is usable. */
    data object Auto : SpeechChoice()
    data object System : SpeechChoice()
    data class Doubao(val resourceId: String) : SpeechChoice()
    data class FunAsr(val url: String, val language: AsrLanguage = AsrLanguage.Auto) : SpeechChoice()
    data class Bailian(
        val model: String,
        val region: BailianRegion,
        val workspace: String = "",
        val language: AsrLanguage = AsrLanguage.Auto,
    ) : SpeechChoice()
    data class Provider(val providerId: String, val model: String) : SpeechChoice()
}
