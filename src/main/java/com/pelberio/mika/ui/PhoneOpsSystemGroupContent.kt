/*
 * Builds the rows of a settings card from a SystemStatus snapshot and a Prerequisites.Check. Each
 * row takes its text and tone from the status. Its tap handler is picked from the problems listed
 * in the check and reported back through onProblem. The instance serves as a composable
 * ColumnScope lambda, so invoke renders three rows in order, or two when sdkInt is below 31.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

// System card of PhoneOpsScreen: accessibility, phone helper (Android 12+) and Android version rows.
internal class PhoneOpsSystemGroupContent(
    private val status: SystemStatus,
    private val check: Prerequisites.Check,
    private val onProblem: (Problem) -> Unit,
    private val androidRelease: String,
) {
    /**
     * The groupCard receiver is not used. The rows are emitted into the calling column in the
     * order written.
     */
    @Composable
    operator fun invoke(
        groupCard: ColumnScope,
    ) {
                val (a11yText, a11yTone) = StatusCopy.accessibilityValue(status.accessibility)
                // The row is tappable only when the check lists an Accessibility problem.
                // Otherwise firstOrNull yields null, the let yields null as well, and the row gets
                // no click handler. If several such problems exist, only the first is reported.
                ListRow(
                    icon = MikaIcons.hand,
                    title = stringResource(R.string.settings_a11y),
                    subtitle = stringResource(R.string.settings_a11y_sub),
                    first = true,
                    onClick = check.problems.firstOrNull { it is Problem.Accessibility }
                        ?.let { problem -> { onProblem(problem) } },
                    trailingSlot = { PhoneOpsValueRowContent(a11yText = a11yText, a11yTone = a11yTone)(this, currentComposer, 0) },
                )

                // Below API 31 the helper row is left out entirely, so on older systems the card
                // has only the accessibility and version rows.
                if (status.sdkInt >= 31) {
                    val helper = status.builtinShell
                    val (helperStatusText, helperTone) = PhoneSetupCopy.statusValue(helper)
                    // helperNeedsAction drives both the subtitle choice and the trailing slot.
                    val helperNeedsAction = PhoneSetupCopy.canReconnect(helper)
                    // Unlike the other rows, this one is always tappable. It reports the current
                    // helper status as a PhoneHelper problem whether or not the check lists one.
                    ListRow(
                        icon = MikaIcons.link,
                        title = PhoneSetupCopy.ROW_TITLE,
                        subtitle = when {
                            // A Failed status shows its failure title only when canReconnect also
                            // holds. Every other case, including a Failed status that cannot be
                            // reconnected, falls back to statusLine with the USB debugging and
                            // root flags.
                            helperNeedsAction && helper is com.pelberio.mika.core.shell.BuiltinShellStatus.Failed ->
                                PhoneSetupCopy.failure(helper.reason).title
                            else -> PhoneSetupCopy.statusLine(helper, status.usbDebugging, status.rootStart)
                        },
                        onClick = { onProblem(Problem.PhoneHelper(helper)) },
                        trailingSlot = {
                            PhoneOpsReconnectRowContent(
                                showReconnect = helperNeedsAction,
                                fallbackText = helperStatusText,
                                fallbackTone = helperTone,
                            )(this, currentComposer, 0)
                        },
                    )
                }

                // tooOld and focusWarning feed only the trailing slot. The subtitle and click
                // handler below test the same conditions again directly.
                val tooOld = status.sdkInt < 31
                val focusWarning = Problem.FocusMayLeak in check.problems
                ListRow(
                    icon = MikaIcons.phone,
                    title = stringResource(R.string.settings_system_version),
                    subtitle = if (Problem.FocusMayLeak in check.problems) {
                        stringResource(R.string.settings_android_focus, androidRelease)
                    } else {
                        stringResource(R.string.settings_android, androidRelease)
                    },
                    onClick = when {
                        // The too-old case wins over the focus warning. On sdkInt 30 with
                        // FocusMayLeak listed, the subtitle still shows the focus text, but a tap
                        // reports SystemTooOld. With neither condition the row has no click
                        // handler.
                        status.sdkInt < 31 -> ({ onProblem(Problem.SystemTooOld) })
                        Problem.FocusMayLeak in check.problems -> ({ onProblem(Problem.FocusMayLeak) })
                        else -> null
                    },
                    trailingSlot = { PhoneOpsStatusRowContent(tooOld = tooOld, focusWarning = focusWarning)(this, currentComposer, 0) },
                )
    }
}
