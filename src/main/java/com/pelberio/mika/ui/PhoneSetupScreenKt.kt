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
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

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
    onSubmit: (String, Int) -> Unit,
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
