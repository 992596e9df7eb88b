/*
 * Builds the settings screen's status pieces: a pill for phone operations, a text label for
 * sandbox state and a summary card for prerequisite problems. StatusSummary takes the first
 * reportable problem from a Prerequisites.Check and shows either an all-ready card or a problem
 * card whose button hands that problem to the caller.
 */
package com.pelberio.mika.ui

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun PhoneOpsPill(status: SystemStatus) {
    // Devices below Android 12 always get Unsupported; on newer devices Available needs both the
    // builtin shell Running and accessibility On, and any other mix gives Needs attention.
    if (status.sdkInt < Build.VERSION_CODES.S) {
        StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
    } else if (status.builtinShell == BuiltinShellStatus.Running &&
        status.accessibility == AccessibilityState.On
    ) {
        StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
    } else {
        StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
    }
}

/**
 * Uses tr instead of stringResource, so it can be called outside composition; any status other
 * than Ready, Installing or Broken reads as not prepared.
 */
internal fun sandboxValue(status: SandboxStatus): String = when (status) {
    is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
    is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
    is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
    else -> tr(R.string.sandbox_not_prepared)
}

@Composable
private fun StatusSummary(
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    companionMode: Boolean = false
) {
    // FocusMayLeak is not shown in the summary card.
    val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
    // An empty problem list, or one holding only FocusMayLeak, shows the all-ready card;
    // companionMode changes only its detail text.
    if (problem == null) {
        StateCard(
            icon = MikaIcons.check,
            title = stringResource(R.string.all_ready),
            detail = stringResource(
                if (companionMode) {
                    R.string.companion_settings_all_ready_detail
                } else {
                    R.string.settings_all_ready_detail
                }
            ),
            tone = TileTone.Ok,
            modifier = Modifier.testTag("settings-status")
        )
        return
    }
    val copy = StatusCopy.banner(problem)
    StateCard(
        icon = MikaIcons.exclaim,
        title = copy.title,
        detail = copy.detail,
        tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn,
        modifier = Modifier.testTag("settings-status")
    ) {
        MikaButton(
            label = copy.link,
            onClick = remember(onProblem, problem) { { onProblem(problem) } },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small
        )
    }
}
