/*
 * Holds every argument of one about-screen composition and acts as a (Composer, Int) function.
 * Each invocation forwards all of them, plus the composer and flags it is given, to
 * recomposeAboutScreen, so the screen can be drawn again with identical inputs.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.about.UpdateState

// Re-runs the about screen with the arguments it was first composed with.
class AboutScreenRecomposeLambda(
    private val versionName: String,
    private val versionCode: String,
    private val showDebugInfo: Boolean,
    private val update: UpdateState,
    private val subtitle: String,
    private val onCheck: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
    private val onChangelog: () -> Unit,
    private val onFeedback: () -> Unit,
    private val onGroup: () -> Unit,
    private val onDiagnostics: () -> Unit,
    private val autoUpdate: Boolean,
    private val onAutoUpdate: (Boolean) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // changed, changed1 and defaults are passed as they were captured; only composer and flags
        // come from this call.
        return recomposeAboutScreen(versionName, versionCode, showDebugInfo, update, subtitle, onCheck, onOpenUrl, onChangelog, onFeedback, onGroup, onDiagnostics, autoUpdate, onAutoUpdate, changed, changed1, defaults, composer, flags)
    }
}
