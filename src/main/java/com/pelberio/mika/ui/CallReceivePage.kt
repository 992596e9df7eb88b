/*
 * The Receive tab of the call workspace: the auto-answer switch and where auto-answer stands, the
 * background standby row, a pause or resume choice, who Mika answers and whose calls always ring
 * through, and turning AI calls off. Everything it changes goes out through the callbacks.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** The pause lengths offered, in minutes. */
private val pauseChoices = listOf(30, 60, 120, 480)

/**
 * [onStandbyChanged] saves the auto-answer switch, [onAutoRevert] pauses for the given minutes
 * (0 resumes), [onHelperSetup] turns AI calls off, [onPermissions] fixes the notifications
 * standby needs and [onTabSelected] opens the device settings when standby cannot start.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CallReceivePage(
    config: CallConfig,
    state: CallRuntimeState,
    ready: Boolean,
    interactive: Boolean,
    canStartStandby: Boolean,
    canPassiveHelper: Boolean,
    onTabSelected: () -> Unit,
    onStandbyChanged: (Boolean) -> Unit,
    onRules: () -> Unit,
    onBypass: () -> Unit,
    onAutoRevert: (Int) -> Unit,
    onHelperSetup: () -> Unit,
    onPermissions: () -> Unit,
    onStartStandby: () -> Unit,
) {
    // Auto-answer can be switched on only once the settings store would keep it on; switching it
    // off is always allowed.
    val canEnable = ready && config.enabled && config.credentialsConfigured && config.audioVerified
    // Example for canEnable: ready, enabled and credentials all true but audioVerified false makes
    // canEnable false, so a switch that is off stays disabled and the subtitle asks for what is
    // missing.
    GroupLabel(stringResource(R.string.calls_nav_receive))
    GroupCard {
        ListRow(
            icon = MikaIcons.phone,
            title = CallsCopy.AUTO_ANSWER,
            subtitle = when {
                // Branch order matters here. The "needs" text appears only while the switch is off
                // and cannot be turned on. Otherwise a blocked reason wins over the stage: with
                // auto-answer on and a reason present, the reason is shown instead of the stage.
                !config.autoAnswer && !canEnable -> CallsCopy.AUTO_ANSWER_NEEDS
                state.autoAnswerBlockedReason != null -> state.autoAnswerBlockedReason
                else -> CallsCopy.stage(state.autoAnswerStage)
            },
            first = true,
            iconTint = if (config.autoAnswer && state.autoAnswerBlockedReason == null) TileTone.Ok else TileTone.Neutral,
            modifier = Modifier.testTag("call-auto-answer"),
            trailing = {
                MikaSwitch(
                    checked = config.autoAnswer,
                    onCheckedChange = onStandbyChanged,
                    enabled = interactive && (config.autoAnswer || canEnable),
                )
            },
        )
        // Unlike the Settings page, this copy gets an onBlocked handler, so a standby that cannot
        // start leads to the device settings.
        CallBackgroundStandbyRow(
            config,
            state,
            canStartStandby,
            onStartStandby,
            onBlocked = onTabSelected,
        )
        // The notifications row appears only when canPassiveHelper is true; it is gated by
        // interactive like the other rows.
        if (canPassiveHelper) {
            ListRow(
                icon = MikaIcons.bell,
                title = stringResource(R.string.calls_standby_notifications_required),
                iconTint = TileTone.Warn,
                enabled = interactive,
                onClick = onPermissions,
                trailing = { RowChevron() },
            )
        }
        // The footer appears only while the runtime reports a reason that standby is blocked. The
        // horizontal padding lines it up with the row text.
        state.backgroundStandbyBlockedReason?.let { FooterNote(it, Modifier.padding(horizontal = 16.dp)) }
    }

    // The pause controls exist only while auto-answer is switched on.
    if (config.autoAnswer) {
        GroupCard {
            val pausedSeconds = state.autoAnswerPauseRemainingSeconds
            // A non-null remainder means auto-answer is paused right now, so the card shows Resume
            // instead of the duration chips. Minutes are rounded up: 61 s gives (61 + 59) / 60 =
            // 2, and 1 s gives 1, so a positive remainder never shows as 0.
            if (pausedSeconds != null) {
                ListRow(
                    icon = MikaIcons.clock,
                    title = stringResource(R.string.calls_auto_paused),
                    subtitle = CallsCopy.pauseMinutes(((pausedSeconds + 59) / 60).toInt()),
                    first = true,
                    trailingText = CallsCopy.RESUME.takeIf { interactive },
                    trailingTint = MikaTheme.colors.accent,
                    onClick = { onAutoRevert(0) }.takeIf { interactive },
                )
            } else {
                // This row has no action or trailing content; it only titles the chips below it.
                ListRow(icon = MikaIcons.clock, title = CallsCopy.PAUSE_FOR, first = true)
                FlowRow(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chips are never shown as selected, because an active pause replaces them
                    // with the row above. The interactive check happens inside the click, so a tap
                    // while not interactive is ignored.
                    pauseChoices.forEach { minutes ->
                        SelectChip(
                            CallsCopy.pauseMinutes(minutes),
                            selected = false,
                            onClick = { if (interactive) onAutoRevert(minutes) },
                        )
                    }
                }
            }
        }
    }

    GroupCard {
        // allowAllIncoming overrides the list; only when it is off is the list size shown, through
        // CallsCopy.count, even when that size is zero.
        ListRow(
            icon = MikaIcons.shield,
            title = CallsCopy.ALLOWED_CALLERS,
            subtitle = if (config.allowAllIncoming) CallsCopy.ALL_CALLERS else CallsCopy.count(config.allowedIncomingNumbers.size),
            first = true,
            enabled = interactive,
            onClick = onRules,
            trailing = { RowChevron() },
        )
        // An empty bypass list shows NOBODY instead of a count of zero.
        ListRow(
            icon = MikaIcons.forward,
            title = CallsCopy.BYPASS,
            subtitle = if (config.bypassIncomingNumbers.isEmpty()) CallsCopy.NOBODY else CallsCopy.count(config.bypassIncomingNumbers.size),
            enabled = interactive,
            onClick = onBypass,
            trailing = { RowChevron() },
        )
    }

    // The turn-off row exists only while AI calls are enabled. It sends its click through
    // onHelperSetup.
    if (config.enabled) {
        GroupCard {
            ListRow(
                icon = MikaIcons.power,
                title = CallsCopy.TURN_OFF,
                subtitle = CallsCopy.TURN_OFF_DETAIL,
                first = true,
                titleColor = MikaTheme.colors.bad,
                enabled = interactive,
                onClick = onHelperSetup,
            )
        }
    }
}
