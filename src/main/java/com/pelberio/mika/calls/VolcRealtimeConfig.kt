package com.pelberio.mika.calls

/**
 * Realtime session settings, checked at construction. IllegalArgumentException is thrown if the
 * prompt exceeds 16,384 characters or the speaker is blank or longer than 128. An empty prompt is
 * allowed.
 */
data class VolcRealtimeConfig(
    val systemPrompt: String = "",
    val speaker: String = DEFAULT_SPEAKER,
) {
    init {
        require(systemPrompt.length <= MAX_PROMPT_CHARS) { "Realtime system prompt is too long" }
        require(speaker.isNotBlank() && speaker.length <= 128) { "Invalid realtime speaker" }
    }

    companion object {
        const val DEFAULT_SPEAKER = "zh_female_vv_jupiter_bigtts"
        const val MODEL = "1.2.6.1"
        private const val MAX_PROMPT_CHARS = 16_384
    }
}
