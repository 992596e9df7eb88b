/*
 * Decides the phone setup guide from device facts and the user's saved choices, without Android:
 * view resolves the phase, the current step, each step's mark and the flags the screen reads;
 * detected measures one step; stallPoint names the spot a stall timer runs on. Steps the user
 * confirmed count as done; a revisited step becomes current again until the screen ends the
 * revisit.
 */
package com.pelberio.mika.core.shell

object PhoneSetupFlow {
    /** Android 11 brought wireless debugging; the shell needs Android 12 (see BuiltinShellManager). */
    const val MIN_SDK = 31

    /** How long a stall point holds before the USB command is offered instead. */
    const val USB_FALLBACK_MS = 45_000L

    /** Steps the user may go back to from the checklist. */
    val REVISITABLE: Set<SetupStep> = setOf(
        SetupStep.DeveloperOptions, SetupStep.UsbDebugging,
        SetupStep.Accessibility, SetupStep.WirelessDebugging,
    )

    /** Steps whose switch some phones do not report, so the user can confirm them by hand. */
    val CONFIRMABLE: Set<SetupStep> = setOf(SetupStep.DeveloperOptions, SetupStep.UsbDebugging)

    /** The facts and choices one view is resolved from. */
    data class Inputs(
        val sdkInt: Int,
        val shell: BuiltinShellStatus,
        val developerOptions: Boolean,
        val usbDebugging: Boolean,
        val wirelessDebugging: Boolean,
        val wirelessDebuggingMissing: Boolean = false,
        val accessibilityOn: Boolean,
        val restrictedSettings: Boolean = false,
        val pairingChannel: PairingNotifyIssue? = null,
        val restart: HelperRestart = HelperRestart.None,
        val pairingDiscovery: PairingDiscovery = PairingDiscovery.Idle,
        val portFound: Boolean = false,
        val repairing: Boolean = false,
        val accessibilitySkipped: Boolean = false,
        val confirmed: Set<SetupStep> = emptySet(),
        val revisit: SetupStep? = null,
        val stalledMs: Long = 0L,
        val usbAsked: Boolean = false,
    )

    /** The measurement for [step]: whether its switch is on, or null when nothing measures it. */
    fun detected(step: SetupStep, inputs: Inputs): Boolean? = when (step) {
        SetupStep.DeveloperOptions -> inputs.developerOptions
        SetupStep.UsbDebugging -> inputs.usbDebugging
        SetupStep.Accessibility -> inputs.accessibilityOn
        SetupStep.WirelessDebugging -> inputs.wirelessDebugging
        SetupStep.PairingCode, SetupStep.Connect -> null
    }

    private fun done(step: SetupStep, i: Inputs): Boolean = when (step) {
        SetupStep.PairingCode -> i.shell != BuiltinShellStatus.NotPaired && !i.repairing
        SetupStep.Connect -> i.shell == BuiltinShellStatus.Running
        else -> detected(step, i) == true || step in i.confirmed
    }

    fun view(inputs: Inputs): SetupView {
        val i = inputs
        val failed = (i.shell as? BuiltinShellStatus.Failed)?.reason
        val running = i.shell == BuiltinShellStatus.Running && !i.repairing
        val phase = when {
            i.sdkInt < MIN_SDK -> SetupPhase.Unavailable
            running -> SetupPhase.Success
            failed != null -> SetupPhase.Failed
            i.shell == BuiltinShellStatus.Connecting -> SetupPhase.Working
            else -> SetupPhase.Guide
        }
        val skipped = i.accessibilitySkipped && !i.accessibilityOn
        val current = when {
            phase == SetupPhase.Unavailable || phase == SetupPhase.Success -> i.revisit
            i.revisit != null -> i.revisit
            failed != null -> if (failed.duringPairing) SetupStep.PairingCode else SetupStep.Connect
            else -> SetupStep.entries.firstOrNull {
                !done(it, i) && !(it == SetupStep.Accessibility && skipped)
            }
        }
        val marks = SetupStep.entries.associateWith { step ->
            when {
                step == current && failed != null && i.revisit == null -> StepMark.Failed
                step == current -> StepMark.Current
                step == SetupStep.Connect && failed == BuiltinShellFailure.UsbHelperStopped -> StepMark.NeedsRestart
                done(step, i) -> StepMark.Done
                step == SetupStep.Accessibility && skipped -> StepMark.Skipped
                else -> StepMark.Todo
            }
        }
        // A recorded pairing while an earlier switch reads off points back at that switch.
        val suspect = if (failed != null && !failed.duringPairing) {
            listOf(SetupStep.DeveloperOptions, SetupStep.WirelessDebugging)
                .firstOrNull { detected(it, i) == false && it !in i.confirmed }
                ?.let { SetupView.Suspect(it) }
        } else {
            null
        }
        val notifyIssue = i.pairingChannel
        val autoRead = i.pairingDiscovery == PairingDiscovery.Searching && notifyIssue == null
        val stalled = phase == SetupPhase.Guide && current == SetupStep.PairingCode &&
            i.stalledMs >= USB_FALLBACK_MS
        return SetupView(
            phase = phase,
            current = current,
            marks = marks,
            failure = failed?.let { SetupView.Failure(it) },
            suspect = suspect,
            needsNotifications = notifyIssue == PairingNotifyIssue.APP_OFF ||
                notifyIssue == PairingNotifyIssue.CHANNEL_OFF,
            notifyIssue = notifyIssue,
            autoRead = autoRead,
            portFound = i.portFound,
            showAppInfo = i.restrictedSettings && !i.accessibilityOn,
            revisiting = i.revisit != null,
            restart = i.restart,
            usbFallback = i.usbAsked || stalled || i.wirelessDebuggingMissing ||
                failed == BuiltinShellFailure.UsbHelperStopped,
        )
    }

    /** The spot a stall timer runs on (the phase and step), or null when nothing can stall. */
    fun stallPoint(view: SetupView): String? = when (view.phase) {
        SetupPhase.Guide -> view.current?.takeIf { it == SetupStep.PairingCode }?.let { "guide:${it.name}" }
        SetupPhase.Working -> "working:${view.current?.name}"
        else -> null
    }
}
