/*
 * Saves the auto-answer choice, then may start standby; the Boolean from the save helper gates the
 * follow-up, so a false result never starts standby, whatever the checkbox says.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallRuntime

internal class CheckedStandbySaveAction(
    private val checked: Boolean,
    private val device: CallDeviceControls,
    private val startStandby: () -> Unit,
    private val failureText: String,
    private val settingsBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val runtime: CallRuntime,
    private val feedback: androidx.compose.runtime.MutableState<CallActionResult?>
) {
    suspend operator fun invoke() {
        val saved = save(failureText, settingsBusy, runtime, feedback) { config ->
            config.copy(autoAnswer = checked)
        }
        // Standby starts only after auto-answer was saved as enabled and notifications are allowed.
        if (saved && checked && device.readiness.standbyNotificationsAllowed) {
            // Saving false never reaches here, and nothing in this action stops a standby that is
            // already running.
            startStandby()
        }
    }
}
