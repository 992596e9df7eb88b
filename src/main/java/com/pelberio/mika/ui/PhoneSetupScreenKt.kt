/*
 * Renders the body of one phone-setup step in Compose. It takes the step's text from
 * PhoneSetupCopy and uses the SetupView flags to decide which warnings, fix buttons, links and
 * inputs appear. It also picks which button is styled primary. It keeps no state of its own: every
 * user action leaves through a callback, so the caller owns the flow and recomposes with a new
 * view. The primary flags are set so that a blocking problem (a failure, a missing notification
 * grant, or the accessibility skip) outranks the step's own action button.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import com.pelberio.mika.ui.theme.MikaIcons
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.ui.components.keepsKeyboard

/**
 * The body under one checklist row. Only the current step has one: a progress line while the
 * helper starts, otherwise the step's own body; the USB start card follows once the flow falls
 * back to USB, and until then a link lets the user ask for it on the pairing and connect steps.
 */
@Composable
internal fun PhoneSetupStepRowBody(
    step: SetupStep,
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int?) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onRevisit: (SetupStep?) -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
    scanning: Boolean,
    usbCommand: String?,
    onCopyUsbCommand: () -> Unit,
    onAskUsb: () -> Unit,
) {
    if (step != view.current) return
    if (view.phase == SetupPhase.Working) {
        WorkingLine(scanning)
    } else {
        CurrentStepBody(
            step, view, onStepAction, onFailureFix, onAllowNotifications, onOpenPairingChannel,
            headsUpLowered, onOpenHeadsUp, onConfirmStep, onSubmit, onAppInfo, onSkipAccessibility,
            onRevisit, onDiagnostics, onConnectPort,
        )
    }
    if (usbCommand == null) return
    if (view.usbFallback) {
        UsbStartCard(view.restart, usbCommand, onCopyUsbCommand)
    } else if (step == SetupStep.PairingCode || step == SetupStep.Connect) {
        LinkText(PhoneSetupCopy.USB_ASK, tag = "setup-usb-ask", onClick = onAskUsb)
    }
}

// Body of the current setup step: its copy, any failure and fix, suspect and revisit links,
// notification hints, and the action, app-info and confirm buttons.
@Composable
private fun CurrentStepBody(
    step: SetupStep,
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int?) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onRevisit: (SetupStep?) -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
) {
    // The step's copy is looked up once and used twice: its body is shown here, and its optional
    // action label is used near the end.
    val copy = PhoneSetupCopy.step(step)
    Text(
        text = copy.body,
        modifier = Modifier.padding(top = 2.dp),
        style = MikaType.caption,
        color = MikaTheme.colors.ink2,
    )
    // Everything in this block depends on a non-null failure, and the failure's reason selects the
    // title and body shown in the red panel.
    view.failure?.let { f ->
        val fc = PhoneSetupCopy.failure(f.reason)
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.badSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            Text(
                fc.title,
                color = MikaTheme.colors.bad,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                fc.body,
                modifier = Modifier.padding(top = 2.dp),
                color = MikaTheme.colors.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // The fix button is hidden only when both conditions hold: the fix is RunUsbCommand and
        // usbFallback is set. For example, RunUsbCommand with usbFallback false still shows the
        // button, and any other fix always shows it.
        if (f.fix != BuiltinShellFix.RunUsbCommand || !view.usbFallback) {
            PillButton(PhoneSetupCopy.fixLabel(f.fix), primary = true, tag = "setup-fix") {
                onFailureFix(f.fix)
            }
        }
        // Manual port entry needs three things: the Connect step, a ConnectFailed reason, and a
        // non-null onConnectPort. A caller can hide it by passing null.
        if (step == SetupStep.Connect &&
            f.reason == BuiltinShellFailure.ConnectFailed &&
            onConnectPort != null
        ) {
            ConnectPort(onConnect = onConnectPort)
        }
        // Diagnostics link: only on Failed, and only where diagnostics are wired.
        if (view.phase == SetupPhase.Failed && onDiagnostics != null) {
            LinkText(
                PhoneSetupCopy.DIAGNOSTICS,
                tag = "setup-diagnostics-failed",
                onClick = onDiagnostics,
            )
        }
    }
    // Suspect: a probe contradicts the recorded progress, so a named earlier step is
    // offered to go back to.
    view.suspect?.let { s ->
        Text(
            PhoneSetupCopy.suspect(s),
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
                .testTag("setup-suspect"),
            color = MikaTheme.colors.ink,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // This button is primary only when there is no failure. If a failure is also shown, its
        // fix button keeps the primary style.
        PillButton(
            PhoneSetupCopy.goBackTo(s.step),
            primary = view.failure == null,
            tag = "setup-suspect-back",
        ) { onRevisit(s.step) }
    }
    // While the notification grant is missing on the pairing step, the grant outranks the
    // step's own action button.
    val notifyMissing = step == SetupStep.PairingCode && view.needsNotifications && !view.autoRead
    // notifyMissing is false whenever auto-read is armed, even if needsNotifications is set. For
    // example, needsNotifications true and autoRead true give false, so the fix buttons below
    // render quiet and the step action stays primary.
    if (step == SetupStep.PairingCode) {
        // The pairing notification can be blocked (app or channel off) or only minimised;
        // each case has its own fix.
        when (view.notifyIssue) {
            PairingNotifyIssue.APP_OFF -> {
                Text(
                    PhoneSetupCopy.NEED_NOTIFICATIONS,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // This button is primary only while notifyMissing holds, so it outranks the action
                // button only when the grant actually blocks progress.
                PillButton(
                    PhoneSetupCopy.ALLOW_NOTIFICATIONS,
                    primary = notifyMissing,
                    tag = "setup-notify-fix",
                ) { onAllowNotifications() }
            }
            PairingNotifyIssue.CHANNEL_OFF -> {
                Text(
                    PhoneSetupCopy.PAIRING_CHANNEL_OFF,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MikaTheme.colors.warn,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // It shares the tag with the APP_OFF button, which is possible because only one
                // when branch renders at a time.
                PillButton(
                    PhoneSetupCopy.OPEN_PAIRING_CHANNEL,
                    primary = notifyMissing,
                    tag = "setup-notify-fix",
                ) { onOpenPairingChannel() }
            }
            // The channel is only minimised, so the code never pops up; not shown once
            // auto-read is armed.
            PairingNotifyIssue.LOWERED -> if (!view.autoRead) {
                Text(
                    PhoneSetupCopy.PAIRING_LOWERED,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .testTag("setup-pairing-lowered"),
                    color = MikaTheme.colors.ink,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // This is sent to onOpenPairingChannel, not onOpenHeadsUp, even though it uses the
                // same label as the heads-up button below.
                PillButton(
                    PhoneSetupCopy.OPEN_HEADS_UP,
                    primary = false,
                    tag = "setup-pairing-lowered-open",
                ) { onOpenPairingChannel() }
            }
            // A null issue means the pairing notification is fine, so nothing is added.
            null -> {}
        }
        // Heads-up is lowered: shown only when notifications are not missing.
        if (headsUpLowered && !view.needsNotifications) {
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("setup-heads-up"),
            ) {
                Text(
                    PhoneSetupCopy.HEADS_UP_LOWERED,
                    color = MikaTheme.colors.warn,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
            }
            // The heads-up check does not depend on notifyIssue, so this banner and the LOWERED
            // banner can both appear in the same frame.
            PillButton(PhoneSetupCopy.OPEN_HEADS_UP, primary = false, tag = "setup-heads-up-open") {
                onOpenHeadsUp()
            }
        }
        // Auto-read armed: say so; otherwise show the manual guide.
        if (view.autoRead) {
            AutoReadHint()
        } else {
            NotifyGuide()
        }
        // The found-port note is shown only in manual mode. Once auto-read is armed, the code is
        // read without the user's help.
        if (view.portFound && !view.autoRead) {
            Text(
                PhoneSetupCopy.PORT_FOUND,
                modifier = Modifier.padding(top = 8.dp),
                color = MikaTheme.colors.ok,
                fontSize = 13.sp,
            )
        }
    }
    // Skip is primary at the accessibility step.
    val skipAccessibility = step == SetupStep.Accessibility
    // The skip button is emitted before the step action, so it comes first and takes the primary
    // style on this step.
    if (skipAccessibility) {
        PillButton(
            PhoneSetupCopy.ACCESSIBILITY_SKIP,
            primary = true,
            tag = "setup-skip-a11y",
            onClick = onSkipAccessibility,
        )
    }
    // While a failure is shown, the step action is withheld, leaving the fix button as the way
    // forward. A step whose copy has no action shows no action button at all.
    if (view.failure == null) {
        copy.action?.let { action ->
            // Quiet while skip is primary or notifications must be fixed first.
            val loud = !skipAccessibility && !notifyMissing
            // For example, on the Accessibility step skipAccessibility is true, so loud is false.
            // On PairingCode with the grant missing and auto-read off, loud is also false.
            PillButton(action, primary = loud, tag = "setup-action") {
                onStepAction(step)
            }
        }
    }
    // The app-info shortcut appears only on the accessibility step, and only when the view asks
    // for it.
    if (skipAccessibility && view.showAppInfo) {
        PillButton(
            PhoneSetupCopy.APP_INFO,
            primary = false,
            tag = "setup-app-info",
            onClick = onAppInfo,
        )
    }
    // The confirm button shows for any step listed in CONFIRMABLE, whether or not a failure is
    // present.
    if (step in PhoneSetupFlow.CONFIRMABLE) {
        PillButton(
            PhoneSetupCopy.TURNED_ON_NEXT,
            primary = false,
            tag = "setup-confirm",
        ) { onConfirmStep(step) }
    }
    // Pairing code + port; the port field is asked for only when no port was found.
    if (step == SetupStep.PairingCode) {
        // If portFound is true, askPort is false and only the code is requested. The callback
        // still receives both a String and an Int.
        ManualCode(
            askPort = !view.portFound,
            onSubmit = onSubmit,
        )
    }
    // "Back" link, present only while revisiting.
    if (view.revisiting) {
        // Passing null to onRevisit means leaving the revisit, while the suspect button above
        // passes the step to return to.
        LinkText(PhoneSetupCopy.REVISIT_BACK, tag = "setup-revisit-back") { onRevisit(null) }
    }
}

/*
 * Provides two small Compose pieces for the phone setup screen: a tappable link in the accent
 * colour and a hint row that shows the auto-read message with its fallback line beneath. Both take
 * their colours from MikaTheme.colors and carry test tags so UI tests can find them.
 */


// Tappable accent-coloured text; the test tag is only applied when one is given.
@Composable
internal fun LinkText(text: String, tag: String?, onClick: () -> Unit) {
    // Modifier order matters here. The top padding sits outside clickable, so the 6dp gap above
    // the text does not respond to taps. The vertical padding inside clickable widens the tappable
    // area by 4dp above and below the text.
    Text(
        text = text,
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
    )
}

/**
 * Shows a check icon beside the auto-read hint and its fallback text, always tagged
 * "setup-pairing-hint".
 */
@Composable
private fun AutoReadHint() {
    val c = MikaTheme.colors
    // The background comes after the outer top padding and fillMaxWidth, so the 10dp gap stays
    // untinted. The inner 12dp padding insets the content within the rounded tint.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.okSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-hint"),
    ) {
        // The content description is null because the icon is decorative; the two texts carry the
        // meaning.
        Icon(MikaIcons.check, contentDescription = null, tint = c.ok, modifier = Modifier.size(20.dp))
        Column {
            Text(
                PhoneSetupCopy.AUTO_READ_HINT,
                color = c.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The fallback uses the secondary ink colour and sits 4dp below the main hint.
            Text(
                PhoneSetupCopy.AUTO_READ_FALLBACK,
                color = c.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/*
 * Builds two Compose pieces: a port entry field with a submit button, and a progress row. The
 * field holds the raw text as state, and the button passes it to ConnectPortInput.parse. A parsed
 * Int goes to onConnect; a failed parse sets an error flag that the next edit clears. The progress
 * row changes only its label, based on its argument.
 */


// Port entry field with its connect button.
@Composable
private fun ConnectPort(onConnect: (Int) -> Unit) {
    // rememberSaveable (not remember): the typed port survives rotation.
    var port by rememberSaveable { mutableStateOf("") }
    // Plain remember, so after a configuration change the error flag resets to false while the
    // saved text remains.
    var invalid by remember { mutableStateOf(false) }
    // onValueChange clears the flag on every keystroke, so the error shows only until the user
    // edits the text.
    OutlinedTextField(
        value = port,
        onValueChange = {
            port = it
            invalid = false
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .keepsKeyboard()
                .testTag("setup-connect-port"),
        singleLine = true,
        label = { Text(tr(R.string.phone_setup_port_label)) },
        supportingText = {
            // The hint turns into the error text once a submitted port failed to parse.
            Text(
                text = if (invalid) PhoneSetupCopy.PORT_INVALID else PhoneSetupCopy.CONNECT_PORT_HINT,
                color = if (invalid) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            )
        },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The port is parsed on tap; an unparsable value only flags the field.
    PillButton(PhoneSetupCopy.CONNECT_PORT_SUBMIT, false, "setup-connect-port-submit") {
        // The result is nullable, and null marks input that parse rejected.
        val parsed = ConnectPortInput.parse(port)
        // Each tap recomputes the flag, so a valid submit after a failed one clears the error
        // without any edit.
        invalid = parsed == null
        // onConnect runs only for a non-null result, so text that fails to parse never reaches the
        // caller.
        parsed?.let(onConnect)
    }
}

/** The spinner + sub-label shown while work is in progress; the label names the port scan when [scanning]. */
@Composable
internal fun WorkingLine(scanning: Boolean) {
    Row(
        Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // There is no progress value, so the spinner is indeterminate and keeps turning until the
        // caller removes this row.
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MikaTheme.colors.accent,
            strokeWidth = 2.dp,
        )
        // The test tag stays the same for both labels, so UI tests find this text whether or not a
        // scan is running.
        Text(
            if (scanning) PhoneSetupCopy.SCANNING_PORTS else PhoneSetupCopy.WORKING,
            color = MikaTheme.colors.ink2,
            fontSize = 13.5.sp,
            modifier = Modifier.testTag("setup-working"),
        )
    }
}
