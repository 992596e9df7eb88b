/*
 * Runs the phone setup guide as a Compose screen. It gathers device facts from the status and the
 * phone-service flows, adds a few saved UI choices, and passes them to PhoneSetupFlow to get the
 * view to show. That view and a set of callbacks then go to PhoneSetupContent. Side effects are
 * keyed on the resolved view: stall timing, USB fallback, ending a revisit, starting pairing, the
 * notification prompt and clearing the setup prompt. Taps either change the saved choices, which
 * recomputes the view on the next composition, or launch suspend handlers in the pairing scope.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelberio.mika.R
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.setupInputs
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.companion.companionRemoteNotifyReady
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.SystemStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Saves a [SetupStep] set as comma-joined step names; unknown names are dropped on restore. */
private val StepSetSaver: Saver<Set<SetupStep>, String> =
    Saver(
        save = { it.joinToString(",") { step -> step.name } },
        restore = {
            it
                .split(',')
                .mapNotNull { name -> SetupStep.entries.firstOrNull { s -> s.name == name } }
                .toSet()
        },
    )

/**
 * The full-screen phone setup guide for the built-in shell. Every state and decision comes from
 * [PhoneSetupFlow]; this composable collects the device facts, renders the resolved [SetupView],
 * and dispatches each tap.
 *
 * [repair] starts a pairing repair the first time the screen is composed with it set.
 *
 * [onboarding] is passed through to the content to mark a first run.
 */
@Composable
fun PhoneSetupScreen(
    status: SystemStatus,
    repair: Boolean,
    onFix: (Fix) -> Unit,
    onboarding: Boolean = false,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so the services are built once for as long as this composable stays in
    // composition.
    val phone = remember { PhoneServices.of(context) }

    val pairing = phone.pairing
    // Collecting these flows makes the screen recompose whenever discovery or port-scan state
    // changes, and each recomposition recomputes the inputs and the view.
    val pairingDiscovery by phone.shellControl.pairingDiscovery.collectAsState()
    val scanningPorts by phone.shellManager.scanningPorts.collectAsState()

    val builtinShell = status.builtinShell

    // Decided synchronously so the repair starts on the very first render, and only once.
    var repairStarted by rememberSaveable { mutableStateOf(false) }
    // repairStarted is saveable, so rotation or another recomposition never calls startRepair a
    // second time.
    if (repair && !repairStarted) {
        repairStarted = true
        pairing.startRepair()
    }
    val repairing by pairing.repairing.collectAsState()

    // The steps the user has confirmed, so the guide picks up where it left off. Stored by name so
    // rotation keeps it.
    var confirmed by rememberSaveable(stateSaver = StepSetSaver) { mutableStateOf(emptySet<SetupStep>()) }
    // Non-null when the user left the guide from a reference row to revisit this step.
    var revisit by rememberSaveable { mutableStateOf<SetupStep?>(null) }
    // Whether notifications were already asked for, so the prompt fires only once.
    var askedNotifications by rememberSaveable { mutableStateOf(false) }
    // Starts true; also set once the pairing code step is reached or the user skips it.
    var accessibilitySkipped by rememberSaveable { mutableStateOf(true) }
    // Decides whether the diagnostics sheet is drawn at the end of the screen; being saveable, an
    // open sheet survives rotation.
    var diagnosticsOpen by rememberSaveable { mutableStateOf(false) }
    // Set once the flow falls back to USB or the user asks for it.
    var usbAsked by rememberSaveable { mutableStateOf(false) }
    // How long the current stall point has held, in ms. Kept in memory only.
    var stalledMs by remember { mutableLongStateOf(0L) }

    // The inputs are rebuilt on every composition, so a change in status, in a collected flow or
    // in any saved choice reaches the flow right away.
    val inputs =
        setupInputs(
            status = status,
            pairingDiscovery = pairingDiscovery,
            repairing = repairing,
            accessibilitySkipped = accessibilitySkipped,
            confirmed = confirmed,
            revisit = revisit,
            stalledMs = stalledMs,
            usbAsked = usbAsked,
        )
    // The view is not stored; it is resolved again from the current inputs on each composition.
    val view = PhoneSetupFlow.view(inputs)

    // Ticks only while the screen sits on a stall point; a new key resets the timer. The time is
    // taken from the clock rather than counted from delays, since delays are not received while
    // the device sleeps.
    val stallKey = PhoneSetupFlow.stallPoint(view)
    // Changing the key cancels the running loop and starts a new one. If the key becomes null,
    // stalledMs drops to 0 and nothing ticks.
    LaunchedEffect(stallKey) {
        stalledMs = 0
        if (stallKey != null) {
            val since = SystemClock.elapsedRealtime()
            // The loop stops once 45 s is reached, so stalledMs then holds its last value, for
            // example 45 010 after a wake, until the key changes.
            while (stalledMs < 45_000L) {
                delay(1_000)
                // elapsedRealtime keeps counting while the device sleeps.
                stalledMs = SystemClock.elapsedRealtime() - since
            }
        }
    }

    // This only ever sets usbAsked to true. Once a fallback has been shown, the USB path stays
    // asked even after the flow stops reporting it.
    LaunchedEffect(view.usbFallback) {
        if (view.usbFallback) usbAsked = true
    }

    // A revisited step ends only after its measurement was seen off and then on again.
    val revisitDetected = revisit?.let { PhoneSetupFlow.detected(it, inputs) }
    // Keyed on revisit, so choosing a different step resets the seen-off flag to false.
    val revisitSawOff = rememberSaveable(revisit) { mutableStateOf(false) }
    // Trace: revisiting step A reads true and nothing happens, then false sets sawOff, then true
    // clears revisit. After that revisitDetected is null and this effect does nothing.
    LaunchedEffect(revisit, revisitDetected) {
        when (revisitDetected) {
            false -> revisitSawOff.value = true
            true -> if (revisitSawOff.value) revisit = null
            null -> Unit
        }
    }

    // Working or succeeding ends any revisit.
    val phase = view.phase
    // Clearing revisit changes the inputs, so the next composition resolves a view with no
    // revisit.
    LaunchedEffect(phase) {
        if (phase == SetupPhase.Working || phase == SetupPhase.Success) revisit = null
    }

    // Pairing begins when the pairing code step is reached, and again each time the app is
    // stopped while on it.
    val current = view.current
    // Keyed on current, so begin runs each time the step changes to PairingCode, not on every
    // recomposition while the step stays there.
    LaunchedEffect(current) {
        if (current == SetupStep.PairingCode) pairing.begin()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        if (view.current == SetupStep.PairingCode) pairing.begin()
    }

    // Reaching the pairing code step marks accessibility as skipped.
    LaunchedEffect(current) {
        if (current == SetupStep.PairingCode) accessibilitySkipped = true
    }

    // Asks once for notifications when the flow reports them off.
    val notificationsOff = view.notifyIssue == PairingNotifyIssue.NotificationsOff
    // askedNotifications is saved, so rotation or the issue clearing and coming back never calls
    // onFix a second time.
    LaunchedEffect(notificationsOff) {
        if (notificationsOff && !askedNotifications) {
            askedNotifications = true
            onFix(Fix.AllowNotifications)
        }
    }

    // A finished setup clears the setup prompt.
    LaunchedEffect(phase) {
        // This runs each time the phase changes to Success.
        if (phase == SetupPhase.Success) phone.setupPrompt.clear()
    }

    // Refreshes the USB script once when the screen opens.
    LaunchedEffect(Unit) { phone.shellManager.usbScript.refresh() }
    // Computed once and shared by the copy action and the content.
    val usbCommand = remember { phone.shellManager.usbScript.command() }
    // Copies the command as plain text under the USB title and confirms with a short toast.
    // onSetupAction also receives this lambda.
    val onCopyCommand = {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(PhoneSetupCopy.USB_TITLE, usbCommand))
        Toast.makeText(context, PhoneSetupCopy.USB_COPIED, Toast.LENGTH_SHORT).show()
    }

    // Leaving from the guide or a failure ends pairing; leaving from any other phase cancels the
    // repair.
    val close: () -> Unit = {
        when (view.phase) {
            // For example, closing while Working or on Success calls cancelRepair instead of end.
            // onClose runs in every case after the pairing call.
            SetupPhase.Guide,
            SetupPhase.Failed,
            -> pairing.end()
            else -> pairing.cancelRepair()
        }
        onClose()
    }
    // A back press takes the same close path as the close callback passed to the content.
    BackHandler(onBack = close)

    val companionLead = stringResource(R.string.companion_phone_wizard_lead)
    val remoteNotifyReady = companionRemoteNotifyReady(status)
    // Attention is needed while notifications are allowed but a channel was lowered.
    val hasAttention =
        status.notificationsAllowed && (status.attentionLowered || status.resultLowered)
    val scanning = scanningPorts
    // onStep adds the step to confirmed and clears revisit. onPrimary, onAction and onPorts launch
    // their suspend handlers in the pairing scope rather than a composition scope.
    PhoneSetupContent(
        view = view,
        scanning = scanning,
        companionLead = companionLead,
        remoteNotifyReady = remoteNotifyReady,
        status = status,
        onOpenChannel = { onFix(Fix.OpenAttentionChannel) },
        onPrimary = { step -> pairing.scope.launch { onPrimary(onFix, pairing, step) } },
        onAction = { act -> pairing.scope.launch { onSetupAction(onFix, pairing, onCopyCommand, act) } },
        onAllow = { onFix(Fix.AllowNotifications) },
        onStep = { step -> confirmed = confirmed + step; revisit = null },
        onRevisitStep = { step -> revisit = step },
        onSubmit = { code, port -> pairing.submit(code, port) },
        onInfo = { pushAppInfo(onFix, status) },
        onGrantAccessibility = { onFix(Fix.OpenAppInfo) },
        onSkipAccessibility = { accessibilitySkipped = true; revisit = null },
        onPorts = { port -> phone.pairing.scope.launch { runPortSetup(phone, port) } },
        usbCommand = usbCommand,
        onUsb = { usbAsked = true },
        onCopy = onCopyCommand,
        onDiagnostics = { diagnosticsOpen = true },
        onClose = close,
        onRetry = { onFix(Fix.OpenPairingChannel) },
        hasAttention = hasAttention,
        onboarding = onboarding,
    )
    // The sheet is drawn over the content. Its build lambda collects diagnostics from this
    // composition's inputs, and closing it clears the flag.
    if (diagnosticsOpen)
        DiagnosticsSheet(build = { Diagnostics.render(DiagnosticsCollector.collect(context, status, inputs)) }, onClose = { diagnosticsOpen = false })
}
