/*
 * Stop-or-dispose result for a lifecycle start/stop effect; Compose runs runStopOrDisposeEffect
 * when the lifecycle stops or the effect leaves composition.
 */
package com.pelberio.mika.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Result of a stop-or-dispose effect whose stop action does nothing.
 */
private class StopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
    }
}
