/*
 * Saves a new id into the config through the shared save helper; the copy leaves every other field
 * unchanged.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class IdSaveAction(
    private val id: String,
    private val failureText: String,
    private val settingsBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val runtime: CallRuntime,
    private val feedback: androidx.compose.runtime.MutableState<CallActionResult?>
) {
    /**
     * Suspends, so callers must launch it from a coroutine.
     */
    suspend operator fun invoke() {
        save(failureText, settingsBusy, runtime, feedback) { config ->
            config.copy(defaultOutgoingSimId = id)
        }
    }
}
