/*
 * Renders the root settings page from the state of the shell manager's root control and routes
 * every tap back into that control. RootScreen fetches the control, asks it to refresh on entry
 * and collects its state. RootSection keeps only a local flag for the confirm dialog; everything
 * else comes from the state it is given. Enabling shell commands always passes through that
 * dialog, while disabling calls the callback directly. Rows whose grant is Pending get no click
 * handler.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.RootControl
import com.pelberio.mika.core.shell.RootGrant
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Root settings page. Refreshes the root state on entry and shows the root section only once
 * `su` is present.
 */
@Composable
internal fun RootScreen(helperRow: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same control across recompositions, so the refresh and the collection
    // below work on one instance.
    val root = remember { PhoneServices.of(context).shellManager.root }
    // The Unit key runs refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { root.refresh() }
    // When suPresent is false the scaffold body stays empty, so none of the root rows appear.
    val s by root.state.collectAsState()
    PageScaffold(PhoneSetupCopy.ROOT_GROUP, onBack) {
        if (s.suPresent) RootSection(s, helperRow, root::requestStart, root::setCommands)
    }
}

@Composable
fun RootSection(s: RootControl.State, helperRow: Boolean, onRequestStart: () -> Unit, onCommands: (Boolean) -> Unit) {
    // Turning Shell commands on needs one explicit confirm; turning them off goes straight through.
    var warn by remember { mutableStateOf(false) }
    // Keyed on onCommands so a new callback rebuilds the lambda. The row tap and the switch share
    // it, so both reach the confirm path.
    val setCommands = remember(onCommands) {
        { on: Boolean -> if (on) warn = true else onCommands(false) }
    }
    // The status value shows Ok only for Granted; every other grant shows Plain.
    GroupCard { ListRow(MikaIcons.key, PhoneSetupCopy.ROOT_STATUS_TITLE, PhoneSetupCopy.rootStatusLine(s.startGrant), true, trailing = { RowValue(PhoneSetupCopy.ROOT_AVAILABLE, if (s.startGrant == RootGrant.Granted) ValueTone.Ok else ValueTone.Plain) }) }

    // the auto-Start row only shows with helperRow; tapping it requests Start unless it is
    // already granted or a request is pending.
    if (helperRow) {
        GroupLabel(stringResource(R.string.settings_phone_ops))
        // Denied or NoAnswer tint the tile Warn and leave it clickable. Pending stays Neutral with
        // onClick null. Granted shows Ok and is not clickable.
        GroupCard { ListRow(MikaIcons.refresh, PhoneSetupCopy.ROOT_START, PhoneSetupCopy.rootStartLine(s.startGrant), true, tone = if (s.startGrant == RootGrant.Denied || s.startGrant == RootGrant.NoAnswer) TileTone.Warn else TileTone.Neutral, trailing = { RowValue(PhoneSetupCopy.ROOT_AUTO, if (s.startGrant == RootGrant.Granted) ValueTone.Ok else ValueTone.Plain) }, onClick = if (s.startGrant != RootGrant.Granted && s.startGrant != RootGrant.Pending) onRequestStart else null) }
        FooterNote(PhoneSetupCopy.ROOT_NOTE)
    }
    // shell commands — row and switch are inert while a grant is pending
    GroupLabel(PhoneSetupCopy.ROOT_COMMANDS_GROUP)
    GroupCard {
        // A tap flips the current value: with commands off it calls setCommands(true), which only
        // opens the dialog. Keying remember on s rebuilds the toggle whenever the state changes,
        // so it flips the latest value.
        ListRow(MikaIcons.terminal, PhoneSetupCopy.ROOT_COMMANDS, PhoneSetupCopy.rootCommandsLine(s.commands, s.commandsGrant), true, onClick = if (s.commandsGrant == RootGrant.Pending) null else remember(setCommands, s) { { setCommands(!s.commands) } }, trailing = {
            MikaSwitch(s.commands, if (s.commandsGrant == RootGrant.Pending) {
                { }
            } else setCommands, modifier = Modifier.testTag("root-commands"))
        }, tone = if (s.commands) TileTone.Warn else TileTone.Neutral)
    }
    FooterNote(PhoneSetupCopy.ROOT_COMMANDS_NOTE)

    // Only the confirm button calls onCommands(true). Dismissing or cancelling just clears warn
    // and leaves the commands state unchanged.
    if (warn) MikaDialog(
        onDismiss = { warn = false },
        title = { Text(PhoneSetupCopy.ROOT_COMMANDS_WARN_TITLE) },
        text = { Text(PhoneSetupCopy.ROOT_COMMANDS_WARN_BODY, style = MaterialTheme.typography.bodySmall) },
        actions = { TextButton(onClick = { warn = false; onCommands(true) }) { Text(PhoneSetupCopy.ROOT_COMMANDS_WARN_CONFIRM) } },
        dismiss = { TextButton(onClick = { warn = false }) { Text(PhoneSetupCopy.TEACH_BUSY_NO) } },
    )
}
