/*
 * Draws the phone setup checklist inside a column, with one StepRow per SetupStep in the enum's
 * declaration order and a body from PhoneSetupStepRowBody in each row. The SetupView supplies
 * every row's mark and the current step. All user callbacks and flags are forwarded unchanged,
 * leaving the body to decide which ones apply to its step.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView

@Composable
internal fun ColumnScope.PhoneSetupStepsGroup(
    view: SetupView,
    onRevisit: (SetupStep?) -> Unit,
    canRevisit: Boolean,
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
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
    scanning: Boolean,
    usbCommand: String?,
    onCopyUsbCommand: () -> Unit,
    onAskUsb: () -> Unit,
) {
    // view.marks must hold an entry for every SetupStep, because getValue throws
    // NoSuchElementException on a missing key; at most one row gets current = true, the one equal
    // to view.current.
    SetupStep.entries.forEach { step ->
        StepRow(
            step = step,
            mark = view.marks.getValue(step),
            current = view.current == step,
            first = step.ordinal == 0,
            onClick =
                if (phoneSetupContentRevisitable(canRevisit, view, step)) {
                    { onRevisit(step) }
                } else {
                    // A null callback is passed when revisitable(canRevisit, view, step) is false,
                    // yet the body below still receives the unconditional onRevisit.
                    null
                },
        ) {
            PhoneSetupStepRowBody(
                step = step,
                view = view,
                onStepAction = onStepAction,
                onFailureFix = onFailureFix,
                onAllowNotifications = onAllowNotifications,
                onOpenPairingChannel = onOpenPairingChannel,
                headsUpLowered = headsUpLowered,
                onOpenHeadsUp = onOpenHeadsUp,
                onConfirmStep = onConfirmStep,
                onSubmit = onSubmit,
                onAppInfo = onAppInfo,
                onSkipAccessibility = onSkipAccessibility,
                onRevisit = onRevisit,
                onDiagnostics = onDiagnostics,
                onConnectPort = onConnectPort,
                scanning = scanning,
                usbCommand = usbCommand,
                onCopyUsbCommand = onCopyUsbCommand,
                onAskUsb = onAskUsb,
            )
        }
    }
}
