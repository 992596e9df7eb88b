/*
 * Saves the verified flag into the config through the shared save helper, passing along busy
 * state, feedback and failure text.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class VerifiedSaveAction(
    private val verified: Boolean,
    private val failureText: String,
    private val settingsBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val runtime: CallRuntime,
    private val feedback: androidx.compose.runtime.MutableState<CallActionResult?>
) {
    suspend operator fun invoke() {
        // Example: verified=false with stored autoAnswer=true saves autoAnswer=false, while
        // verified=true keeps the stored value.
        save(failureText, settingsBusy, runtime, feedback) { config ->
            // Auto-answer stays enabled only while the receiver is verified.
            config.copy(audioVerified = verified, autoAnswer = verified && config.autoAnswer)
        }
    }
}
