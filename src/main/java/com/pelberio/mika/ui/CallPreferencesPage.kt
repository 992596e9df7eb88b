/*
 * The Settings tab of the call workspace: the device and permission rows first (brought into view
 * whenever a device navigation request arrives), then the AI-call switch and preparation, the
 * voice service key, greeting and voice, the call-audio check and the preferred SIM. Every write
 * goes out through the callbacks; the page keeps no state of its own.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * [onOpenLockedDial] turns AI calls on, [onStandbyNotifications] saves the call-audio check and
 * [onLockedDial] the preferred SIM id. [interactive] gates the AI-call rows, [busy] only the
 * device rows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CallPreferencesPage(
    config: CallConfig,
    state: CallRuntimeState,
    ready: Boolean,
    liveNavigationVersion: Int,
    interactive: Boolean,
    busy: Boolean,
    device: CallDeviceControls,
    canStartStandby: Boolean,
    onPrepare: () -> Unit,
    onOpenLockedDial: () -> Unit,
    onCredentials: () -> Unit,
    onProfile: () -> Unit,
    onStandbyNotifications: (Boolean) -> Unit,
    onLockedDial: (String) -> Unit,
    onHelperSetup: () -> Unit,
    onStartStandby: () -> Unit,
) {
    // Remembered so the same requester stays attached to the device card across recompositions;
    // the effect below uses it to scroll that card into view.
    val deviceRows = remember { BringIntoViewRequester() }
    // Version 0 is the page's first showing, which needs no scrolling.
    LaunchedEffect(liveNavigationVersion) {
        // Keyed on the version, the effect runs again only when the value changes, so each
        // increment scrolls once, while a recomposition with an unchanged value does nothing.
        if (liveNavigationVersion > 0) deviceRows.bringIntoView()
    }
    GroupLabel(stringResource(R.string.calls_device_and_permissions))
    // The requester sits on the whole card, so a navigation request brings the entire device group
    // into view, from its first row onward, rather than a single row.
    GroupCard(Modifier.bringIntoViewRequester(deviceRows).testTag("call-device-rows")) {
        // The device rows are gated by !busy, not by interactive, so a running call action
        // disables only this card and leaves the AI-call rows below as they are.
        CallPermissionRows(device, state.shellConnected, !busy, onHelperSetup)
        // takeIf hands ListRow a null click handler while busy, instead of a handler that does
        // nothing.
        ListRow(
            icon = MikaIcons.bell,
            title = stringResource(R.string.calls_notification_settings),
            onClick = device.callChannelAction.takeIf { !busy },
            trailing = { RowChevron() },
        )
        CallBatterySettingsRow(device, !busy)
        // The standby row is not passed busy or interactive, so what it shows and allows comes
        // only from the config, the runtime state and canStartStandby.
        CallBackgroundStandbyRow(config, state, canStartStandby, onStartStandby)
    }

    GroupLabel(CallsCopy.AI_CALLS)
    GroupCard {
        // A disabled config shows a single row whose only action is turning AI calls on; an
        // enabled one shows the preparation status in the same first position.
        if (!config.enabled) {
            ListRow(
                icon = MikaIcons.power,
                title = CallsCopy.AI_CALLS,
                subtitle = CallsCopy.AI_CALLS_OFF,
                first = true,
                trailingText = CallsCopy.TURN_ON.takeIf { interactive },
                trailingTint = MikaTheme.colors.accent,
                onClick = onOpenLockedDial.takeIf { interactive },
            )
        } else {
            // The runtime's detail explains what is missing while the phone is not prepared.
            ListRow(
                icon = MikaIcons.power,
                title = CallsCopy.AI_CALLS,
                subtitle = if (ready) CallsCopy.PREPARED else state.detail ?: CallsCopy.NOT_PREPARED,
                first = true,
                iconTint = if (ready) TileTone.Ok else TileTone.Warn,
                trailingText = CallsCopy.PREPARE.takeIf { interactive && !ready },
                trailingTint = MikaTheme.colors.accent,
                onClick = onPrepare.takeIf { interactive && !ready },
            )
        }
        // The click handler is always supplied, and enabled = interactive alone decides whether
        // the credentials row reacts; the tint only mirrors whether credentials are configured.
        ListRow(
            icon = MikaIcons.key,
            title = CallsCopy.CREDENTIALS,
            subtitle = if (config.credentialsConfigured) CallsCopy.CONFIGURED else CallsCopy.NOT_CONFIGURED,
            iconTint = if (config.credentialsConfigured) TileTone.Ok else TileTone.Warn,
            enabled = interactive,
            onClick = onCredentials,
            trailing = { RowChevron() },
        )
        // The saved greeting is shown directly as the subtitle of the voice and greeting row.
        ListRow(
            icon = MikaIcons.sound,
            title = CallsCopy.PROFILE,
            subtitle = config.greeting,
            enabled = interactive,
            onClick = onProfile,
            trailing = { RowChevron() },
        )
        // Only the switch acts here, because the row has no onClick. Toggling passes the new
        // checked value to onStandbyNotifications, and the runtime's audioDetail takes precedence
        // over the fixed explanation text.
        ListRow(
            icon = MikaIcons.check,
            title = CallsCopy.AUDIO_VERIFIED,
            subtitle = state.audioDetail ?: CallsCopy.AUDIO_VERIFIED_DETAIL,
            trailing = {
                MikaSwitch(
                    checked = config.audioVerified,
                    onCheckedChange = onStandbyNotifications,
                    enabled = interactive,
                )
            },
        )
    }

    GroupLabel(CallsCopy.PREFERRED_SIM)
    GroupCard {
        // With no SIMs, the placeholder row takes first = true; otherwise the first radio row
        // does, so exactly one row in the card is marked first.
        if (state.simOptions.isEmpty()) {
            ListRow(icon = MikaIcons.phone, title = CallsCopy.NO_SIMS, first = true)
        }
        // A SIM is selected only when its id equals the saved defaultOutgoingSimId, so a saved id
        // that matches no option leaves every row unselected. isDefault adds a subtitle and has no
        // effect on selection.
        state.simOptions.forEachIndexed { index, sim ->
            RadioRow(
                title = sim.label,
                selected = sim.id == config.defaultOutgoingSimId,
                onClick = { onLockedDial(sim.id) },
                subtitle = if (sim.isDefault) stringResource(R.string.calls_default) else null,
                first = index == 0,
                enabled = interactive,
            )
        }
    }
}
