/*
 * Rules shared by every place that decides what a model option can do.
 */
package com.pelberio.mika.settings

object ModelOptions {
    /**
     * Whether a model is treated as seeing images: the user's answer wins; otherwise the bundled
     * guess, or the model serving the Vision role, which must see images to do that job.
     */
    fun seesImages(guess: Boolean, byUser: Boolean?, servesVision: Boolean): Boolean =
        byUser ?: (guess || servesVision)

    /** A first guess from the model id, for models the provider lists without capabilities. */
    fun guessVision(id: String): Boolean {
        val lower = id.lowercase()
        return VISION_HINTS.any { it in lower }
    }

    private val VISION_HINTS = listOf("gpt-4o", "gpt-4.1", "gpt-5", "vision", "-vl", "grok-4", "gemini", "claude", "qwen-vl", "llava")
}
