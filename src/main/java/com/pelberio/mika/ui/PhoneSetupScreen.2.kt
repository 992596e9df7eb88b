/*
 * Thin accessors wrap Compose state holders, so callers read and write the setup flags, the set of
 * confirmed steps, the revisit target and a stall timer through functions instead of touching each
 * holder directly. Three handlers each turn one tap into an action: a tapped setup step, a
 * suggested shell fix or a status entry. Most taps become a single Fix passed to the supplied
 * onFix callback. Choices that start pairing call pairing.begin() before that callback runs.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.SystemStatus

// Small state read and write helpers for the phone setup screen,
// along with the click handlers that map setup steps, fixes and status results to actions.
private fun readDiscovery(discovery: State<PairingDiscovery>): PairingDiscovery = discovery.value
private fun readScanning(scanning: State<Boolean>): Boolean = scanning.value
private fun readRepairStarted(repairStarted: MutableState<Boolean>): Boolean = repairStarted.value
private fun writeRepairStarted(repairStarted: MutableState<Boolean>, value: Boolean) {
    repairStarted.value = value
}
private fun readRepairing(repairing: State<Boolean>): Boolean = repairing.value
/**
 * The set is read-only, so recording a newly confirmed step means building a new set from this
 * value and passing it to writeConfirmed.
 */
private fun readConfirmed(confirmed: MutableState<Set<SetupStep>>): Set<SetupStep> = confirmed.value
/**
 * Assignment replaces the whole set, so any step left out of done is no longer confirmed.
 */
private fun writeConfirmed(confirmed: MutableState<Set<SetupStep>>, done: Set<SetupStep>) {
    confirmed.value = done
}
private fun readRevisit(revisit: MutableState<SetupStep?>): SetupStep? = revisit.value
private fun writeRevisit(revisit: MutableState<SetupStep?>, step: SetupStep?) {
    revisit.value = step
}
private fun readAskedNotifications(askedNotifications: MutableState<Boolean>): Boolean = askedNotifications.value
private fun writeAskedNotifications(askedNotifications: MutableState<Boolean>, value: Boolean) {
    askedNotifications.value = value
}
private fun readAccessibilitySkipped(accessibilitySkipped: MutableState<Boolean>): Boolean = accessibilitySkipped.value
private fun writeAccessibilitySkipped(accessibilitySkipped: MutableState<Boolean>, value: Boolean) {
    accessibilitySkipped.value = value
}
private fun readDiagnosticsOpen(diagnosticsOpen: MutableState<Boolean>): Boolean = diagnosticsOpen.value
private fun writeDiagnosticsOpen(diagnosticsOpen: MutableState<Boolean>, value: Boolean) {
    diagnosticsOpen.value = value
}
private fun readUsbAsked(usbAsked: MutableState<Boolean>): Boolean = usbAsked.value
private fun writeUsbAsked(usbAsked: MutableState<Boolean>, value: Boolean) {
    usbAsked.value = value
}
/**
 * longValue keeps the timer as a primitive Long rather than a boxed value.
 */
private fun readStalledMs(stalledMs: MutableLongState): Long = stalledMs.longValue
private fun writeStalledMs(stalledMs: MutableLongState, value: Long) {
    stalledMs.longValue = value
}
private fun readRevisitSawOff(revisitSawOff: MutableState<Boolean>): Boolean = revisitSawOff.value
private fun writeRevisitSawOff(revisitSawOff: MutableState<Boolean>, value: Boolean) {
    revisitSawOff.value = value
}
private fun handleStepClick(
    onFix: (Fix) -> Unit,
    pairing: PairingCoordinator,
    step: SetupStep,
) {
    // Steps map to settings screens one level back from the toggle they need; for example,
    // WirelessDebugging opens developer options and DeveloperOptions opens About phone.
    when (step) {
        SetupStep.DeveloperOptions -> onFix(Fix.OpenAboutPhone)
        SetupStep.UsbDebugging -> onFix(Fix.OpenUsbDebugging)
        SetupStep.Accessibility -> onFix(Fix.OpenAccessibility)
        SetupStep.WirelessDebugging -> onFix(Fix.OpenDeveloperOptions)
        SetupStep.PairingCode -> {
            // begin() runs before onFix, so the coordinator has already started when the wireless
            // debugging screen opens.
            pairing.begin()
            onFix(Fix.OpenWirelessDebugging)
        }

        // Connect leads to no screen or callback here.
        SetupStep.Connect -> Unit
    }
}
private fun handleFixClick(
    onFix: (Fix) -> Unit,
    pairing: PairingCoordinator,
    copyUsbCommand: () -> Unit,
    fix: BuiltinShellFix,
) {
    when (fix) {
        BuiltinShellFix.Retry -> onFix(Fix.RetryPhoneHelper)
        // Re-pairing follows the same order as the PairingCode step: start the coordinator, then
        // open wireless debugging.
        BuiltinShellFix.RePair -> {
            pairing.begin()
            onFix(Fix.OpenWirelessDebugging)
        }

        BuiltinShellFix.OpenWifi -> onFix(Fix.OpenWifi)
        BuiltinShellFix.OpenWirelessDebugging -> onFix(Fix.OpenWirelessDebugging)
        // This fix never reaches onFix; copyUsbCommand is the only thing it calls.
        BuiltinShellFix.RunUsbCommand -> copyUsbCommand()
    }
}
private fun handleStatusChannel(
    onFix: (Fix) -> Unit,
    status: SystemStatus,
) {
    // If attentionLowered is true the attention channel opens; if it is false the result channel
    // opens.
    onFix(if (status.attentionLowered) Fix.OpenAttentionChannel else Fix.OpenResultChannel)
}
