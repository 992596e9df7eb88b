/*
 * Captures a release view's arguments and, on each invocation, hands them with the given composer
 * and flags to recomposeReleaseInfo.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.about.ReleaseInfo

// Re-runs the release view with the arguments it was first composed with.
class ReleaseInfoRecomposeLambda(
    private val release: ReleaseInfo,
    private val subtitle: String,
    private val showChangelog: Boolean,
    private val onLinkClick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // The captured changed mask is reused on every invocation.
        return recomposeReleaseInfo(release, subtitle, showChangelog, onLinkClick, onDismiss, changed, composer, flags)
    }
}
