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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingDiscovery
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.companion.CompanionRemoteNotifyCard
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontFamily
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.StepMark
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.core.shell.PairingCode
import com.pelberio.mika.ui.components.keepsKeyboard
import androidx.compose.material3.TextButton
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.components.Chevron
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueText
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaShapes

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
    // Starts false; set once the pairing code step is reached or the user skips it.
    var accessibilitySkipped by rememberSaveable { mutableStateOf(false) }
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
        clipboard?.setPrimaryClip(ClipData.newPlainText(PhoneSetupCopy.USB_TITLE, usbCommand))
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
        companionNotifyReady = remoteNotifyReady,
        companionNotifyStatus = status,
        onOpenAttentionChannel = { onFix(Fix.OpenAttentionChannel) },
        onStepAction = { step -> pairing.scope.launch { handleStepClick(onFix, pairing, step) } },
        onFailureFix = { act -> pairing.scope.launch { handleFixClick(onFix, pairing, onCopyCommand, act) } },
        onAllowNotifications = { onFix(Fix.AllowNotifications) },
        onConfirmStep = { step -> confirmed = confirmed + step; revisit = null },
        onRevisit = { step -> revisit = step },
        onSubmit = { code, port -> pairing.submit(code, port) },
        onOpenHeadsUp = { handleStatusChannel(onFix, status) },
        onAppInfo = { onFix(Fix.OpenAppInfo) },
        onSkipAccessibility = { accessibilitySkipped = true; revisit = null },
        onConnectPort = { port -> phone.pairing.scope.launch { connectPort(phone, port) } },
        usbCommand = usbCommand,
        onAskUsb = { usbAsked = true },
        onCopyUsbCommand = onCopyCommand,
        onDiagnostics = { diagnosticsOpen = true },
        onClose = close,
        onOpenPairingChannel = { onFix(Fix.OpenPairingChannel) },
        headsUpLowered = hasAttention,
        onboarding = onboarding,
    )
    // The sheet is drawn over the content. Its build lambda collects diagnostics from this
    // composition's inputs, and closing it clears the flag.
    if (diagnosticsOpen)
        DiagnosticsSheet(build = { Diagnostics.render(DiagnosticsCollector.collect(context, status, inputs)) }, onClose = { diagnosticsOpen = false })
}

/*
 * Thin accessors wrap Compose state holders, so callers read and write the setup flags, the set of
 * confirmed steps, the revisit target and a stall timer through functions instead of touching each
 * holder directly. Three handlers each turn one tap into an action: a tapped setup step, a
 * suggested shell fix or a status entry. Most taps become a single Fix passed to the supplied
 * onFix callback. Choices that start pairing call pairing.begin() before that callback runs.
 */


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

/*
 * Renders the phone setup page as a stateless composable: a top bar with a back action, a
 * scrolling middle column whose content depends on view.phase, and a fixed bottom column of
 * buttons. Every user action leaves through a callback parameter, so the caller owns all state and
 * recomposes the page with a new SetupView after handling a step action, fix, confirmation or
 * submit. The companion-guide parameters only change the Success phase, where they can add a
 * remote notification card and hold the done button disabled until the caller reports
 * notifications as ready.
 */


// Lays out the page, the phase-dependent copy and the action buttons.
@Composable
fun PhoneSetupContent(
    view: SetupView,
    /** 伴侣引导文案；null=无伴侣引导。 */
    companionLead: String? = null,
    /** 为 false 且处于伴侣引导时，成功页显示远程提醒卡与对应按钮。 */
    companionNotifyReady: Boolean = true,
    /** 远程提醒卡与按钮所用的系统通知状态。 */
    companionNotifyStatus: SystemStatus? = null,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    /** 伴侣引导下打开远程提醒所用的通知渠道。 */
    onOpenAttentionChannel: () -> Unit = {},
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int?) -> Unit,
    onClose: () -> Unit,
    headsUpLowered: Boolean = false,
    onOpenHeadsUp: () -> Unit = {},
    onAppInfo: () -> Unit = {},
    onSkipAccessibility: () -> Unit = {},
    onRevisit: (SetupStep?) -> Unit = {},
    onboarding: Boolean = false,
    onOpenPairingChannel: () -> Unit = {},
    onDiagnostics: (() -> Unit)? = null,
    scanning: Boolean = false,
    onConnectPort: ((Int) -> Unit)? = null,
    usbCommand: String? = null,
    onAskUsb: () -> Unit = {},
    onCopyUsbCommand: () -> Unit = {},
) {
    // True only in the Guide and Failed phases; it is handed both to the step body and to the
    // revisit check further down, which receives it along with each step.
    val canRevisit = view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed
    val c = MikaTheme.colors
    PageBackground {
        // The navigation bar inset is applied to the whole page column, so the bottom buttons stay
        // above the system navigation bar.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            TopBar(
                PhoneSetupCopy.BAR_TITLE,
                MikaIcons.back,
                onClose,
                stringResource(R.string.back)
            )

            // weight(1f) gives this scrolling column all height left after the top bar and the
            // bottom column, so a long step list scrolls while the buttons stay pinned in view.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
            ) {
                // 伴侣引导文案
                if (companionLead != null) {
                    // The test tag lets UI tests find the lead text; it only appears when the
                    // caller passes a lead.
                    Text(
                        companionLead, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp).testTag("companion-phone-lead"),
                        color = c.ink2, fontSize = 14.sp, lineHeight = 22.sp
                    )
                }
                // 系统不可用：只显示说明卡，不进步骤列表
                if (view.phase == SetupPhase.Unavailable) {
                    // In the Unavailable phase this card is the whole middle content: no intro,
                    // steps, footer notes or remote notification card are drawn.
                    GroupCard { phoneSetupContentUnavailableBody(c) }
                } else {
                    // Once setup has succeeded, the success line in the ok colour takes the place
                    // of the intro text above the step card.
                    if (view.phase == SetupPhase.Success) {
                        Text(
                            PhoneSetupCopy.SUCCESS_LINE, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp).testTag("setup-success"),
                            color = c.ok, style = MikaType.body,
                        )
                    } else {
                        Text(
                            PhoneSetupCopy.INTRO, fontSize = 14.5.sp, lineHeight = 23.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                            color = c.ink2
                        )
                    }
                    // Step rendering and its callbacks go to phoneSetupContentBody as positional
                    // arguments, so their order must match that function's parameter list exactly.
                    GroupCard {
                        PhoneSetupStepsGroup(
                            view, onRevisit, canRevisit, onStepAction, onFailureFix, onAllowNotifications, onOpenPairingChannel,
                            headsUpLowered, onOpenHeadsUp, onConfirmStep, onSubmit, onAppInfo, onSkipAccessibility,
                            onDiagnostics, onConnectPort, scanning, usbCommand, onCopyUsbCommand, onAskUsb,
                        )
                    }
                    // The revisit note appears when at least one SetupStep entry passes the
                    // revisit check; any stops at the first match, so the note is added at most
                    // once.
                    if (SetupStep.entries.any { phoneSetupContentRevisitable(canRevisit, view, it) }) {
                        FooterNote(PhoneSetupCopy.REVISIT_NOTE)
                    }
                    // The skip note shows in Guide, Working and Failed, and disappears once the
                    // phase is Success.
                    if (view.phase != SetupPhase.Success) {
                        FooterNote(PhoneSetupCopy.SKIP_NOTE)
                    }
                    // 成功且伴侣引导下远程提醒未就绪时，在步骤卡下方显示远程提醒卡。
                    if (view.phase == SetupPhase.Success && companionLead != null && !companionNotifyReady &&
                        companionNotifyStatus != null
                    ) {
                        // All four conditions must hold; the null check on companionNotifyStatus
                        // also smart-casts it to non-null for the card. With Success, a lead,
                        // companionNotifyReady false and a null status, no card is drawn, yet the
                        // bottom column still shows the notify button and a disabled done button.
                        CompanionRemoteNotifyCard(
                            status = companionNotifyStatus,
                            onAllowNotifications = onAllowNotifications,
                            onOpenAttentionChannel = onOpenAttentionChannel,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                    }
                }
            }

            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
            ) {
                // The note under the buttons comes from PhoneSetupCopy.successNote, which takes
                // view.restart, so its wording can vary with that flag.
                if (view.phase == SetupPhase.Success) {
                    Text(
                        PhoneSetupCopy.successNote(view.restart),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), style = MikaType.caption,
                        color = c.ink3,
                        textAlign = TextAlign.Center
                    )
                }
                // 引导流程的进度点
                if (onboarding) {
                    // The dots mark the phone step within the onboarding sequence; they are drawn
                    // only when the page is shown as part of onboarding.
                    ProgressDots(
                        total = Onboarding.dotCount(false),
                        activeIndex = Onboarding.dotIndex(OnboardingStep.Phone, false),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // The when covers every phase, so each phase gets exactly one primary action.
                when (view.phase) {
                    SetupPhase.Success -> {
                        // 伴侣引导下远程提醒未就绪：先给开通知的按钮，完成按钮不可用。
                        if (companionLead != null && !companionNotifyReady) {
                            // needApp is true only when the status is known and
                            // notificationsAllowed is false. A null status counts as not needing
                            // the app permission, so the button then opens the attention channel:
                            // status null gives needApp false and the channel label and handler.
                            val needApp = companionNotifyStatus?.notificationsAllowed == false
                            MikaButton(
                                stringResource(
                                    if (needApp) R.string.companion_notify_primary_allow
                                    else R.string.companion_notify_primary_channel
                                ),
                                onClick = if (needApp) onAllowNotifications else onOpenAttentionChannel,
                                modifier = Modifier.fillMaxWidth().testTag("setup-companion-notify"),
                            )
                            // The done button stays disabled while remote notifications are not
                            // ready; it only becomes tappable after the caller recomposes with
                            // companionNotifyReady true, and until then the top bar back action is
                            // the way out through onClose.
                            MikaButton(
                                if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                                onClick = onClose,
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("setup-done"),
                                enabled = false,
                            )
                        } else {
                            // With no companion guide, or with notifications ready, a single done
                            // button closes the page; during onboarding its label switches to the
                            // start-using text.
                            MikaButton(
                                if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                                onClick = onClose,
                                modifier = Modifier.fillMaxWidth().testTag("setup-done"),
                            )
                        }
                    }
                    // Unavailable offers only an acknowledgement button, which closes the page
                    // through the same onClose as the back arrow.
                    SetupPhase.Unavailable ->
                        MikaButton(
                            stringResource(R.string.ok_got_it),
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth().testTag("setup-got-it"),
                        )
                    // In Guide, Working and Failed a low-emphasis text button lets the user leave
                    // mid-setup; it calls onClose like every other exit.
                    SetupPhase.Guide, SetupPhase.Working, SetupPhase.Failed ->
                        MikaButton(
                            PhoneSetupCopy.LATER,
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth().testTag("setup-later"),
                            kind = ButtonKind.Text,
                            size = ButtonSize.Medium,
                        )
                }
                // The diagnostics button is drawn only when the caller supplies a handler; passing
                // null hides it in every phase.
                if (onDiagnostics != null) {
                    MikaButton(
                        PhoneSetupCopy.DIAGNOSTICS,
                        onClick = onDiagnostics,
                        modifier = Modifier.fillMaxWidth().testTag("setup-diagnostics"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}

/*
 * Decides which setup steps a user may jump back to, and draws the card that shows how to start
 * the helper over USB. The revisit check needs all four of these: canRevisit is true, the step is
 * not the current one, it is in PhoneSetupFlow.REVISITABLE, and its mark is Done, Skipped or
 * Failed. getValue throws if marks lacks the step.
 */


/** The whole card for a phone that cannot run the helper: what is missing and what still works. */
@Composable
private fun phoneSetupContentUnavailableBody(c: MikaColors) {
    Column(Modifier.fillMaxWidth().padding(16.dp).testTag("setup-unavailable")) {
        Text(PhoneSetupCopy.UNAVAILABLE_TITLE, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            PhoneSetupCopy.UNAVAILABLE_BODY, modifier = Modifier.padding(top = 4.dp),
            color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}

/** 仅 canRevisit 且非当前的 REVISITABLE 已决态可进。 */
internal fun phoneSetupContentRevisitable(
    canRevisit: Boolean,
    view: SetupView,
    step: SetupStep,
): Boolean =
    canRevisit &&
        step != view.current &&
        step in PhoneSetupFlow.REVISITABLE &&
        view.marks.getValue(step) in setOf(StepMark.Done, StepMark.Skipped, StepMark.Failed)

/**
 * The card only displays; the copy action is whatever onCopy does.
 */
@Composable
internal fun UsbStartCard(restart: HelperRestart, command: String, onCopy: () -> Unit) {
    val c = MikaTheme.colors
    // The title and body text are picked by the restart value.
    val (title, body) = PhoneSetupCopy.usbCard(restart)
    // The first padding is an outer margin. The padding after the background is inner spacing
    // inside the rounded fill.
    Column(
        modifier = Modifier
            .padding(top = 10.dp).fillMaxWidth()
            .background(c.accentSoft, RoundedCornerShape(12.dp)).padding(12.dp).testTag("setup-usb"),
    ) {
        Text(title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(body, modifier = Modifier.padding(top = 2.dp), color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp)
        // The command gets a monospace font on its own fill so it reads as copyable text.
        Text(
            text = command,
            color = c.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                .background(c.fill, RoundedCornerShape(10.dp)).padding(10.dp).testTag("setup-usb-command"),
        )
        // The tags let tests find the card, command and button.
        PillButton(PhoneSetupCopy.USB_COPY, primary = false, tag = "setup-usb-copy", onClick = onCopy)
    }
}

/*
 * Draws the rows of a phone setup checklist. Each row pairs a round badge, whose color, fill and
 * content follow the step's StepMark, with the step's title, a trailing status value and a short
 * brief taken from PhoneSetupCopy. StepRow works out the badge number from the step's ordinal and
 * passes the mark on to StepBadge. Callers supply whether the row is current or first, an optional
 * click handler, and extra content shown under the text.
 */


// ───────────────────────────────────────────────────────────────────
//  Design primitives
// ───────────────────────────────────────────────────────────────────

@Composable
private fun StepBadge(n: Int, mark: StepMark) {
    val c = MikaTheme.colors
    val color = when (mark) {
        StepMark.Done -> c.ok
        StepMark.Skipped -> c.ink4
        StepMark.Failed -> c.hi
        StepMark.Current, StepMark.NeedsRestart -> c.mint
        StepMark.Todo -> c.ink4
    }
    val filled = mark != StepMark.Todo && mark != StepMark.Skipped
    val markWidth = if (mark == StepMark.Todo) 0.7.dp else 1.5.dp
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (filled) color.copy(alpha = 0.6f) else Color.Transparent)
            .border(markWidth, color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            StepMark.Done -> Icon(MikaIcons.check, null, tint = c.ink, modifier = Modifier.size(15.dp))
            StepMark.Skipped -> Icon(MikaIcons.close, null, tint = c.ink2, modifier = Modifier.size(13.5.dp))
            else -> Text(
                text = "$n",
                color = if (mark == StepMark.Todo) c.ink3 else c.ink,
                style = MikaType.body.copy(fontWeight = FontWeight.SemiBold, fontSize = 12.sp),
            )
        }
    }
}

/**
 * One step row: numbered badge, title and brief; [body] is shown under the text.
 */
@Composable
internal fun StepRow(
    step: SetupStep,
    mark: StepMark,
    current: Boolean,
    first: Boolean,
    onClick: (() -> Unit)?,
    body: @Composable () -> Unit,
) {
    // The ordinal is zero-based, and StepBadge receives i + 1, so the first declared step shows
    // badge 1, the second shows 2, and so on.
    val i = step.ordinal
    val copy = PhoneSetupCopy.step(step)
    val c = MikaTheme.colors
    // Without a handler the row gets no clickable modifier at all. The test tag built from
    // step.name stays the same either way.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("setup-step-${step.name}"),
    ) {
        // The first row draws no divider. The hairline starts 58dp in, which clears the 16dp row
        // padding plus the 22dp badge, so it never runs under the badge.
        if (!first) {
            Box(Modifier.padding(start = 58.dp).fillMaxWidth().height(0.5.dp).background(c.hair))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StepBadge(i + 1, mark)
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = copy.title,
                        color = if (mark == StepMark.Todo || mark == StepMark.Skipped) c.ink3 else c.ink,
                        style = MikaType.body,
                        fontWeight = if (mark == StepMark.Current || mark == StepMark.Failed) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    // Done shows the step's own done text in the Ok tone, and Skipped shows one
                    // shared skipped label. Other marks show no trailing value.
                    if (mark == StepMark.Done) RowValue(copy.done, ValueTone.Ok)
                    if (mark == StepMark.Skipped) RowValue(PhoneSetupCopy.ACCESSIBILITY_SKIPPED)
                }
                // The brief is hidden only when current is true, which is passed separately from
                // mark, so a row can show Current styling and still show its brief.
                if (!current) {
                    Text(
                        text = copy.brief,
                        color = if (mark == StepMark.Todo) c.ink3 else c.ink2,
                        style = MikaType.caption,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // body is always composed, whatever the mark or current flag.
                body()
            }
        }
    }
}

/*
 * Draws a 28 dp filled circle whose background and foreground colors come from the theme by
 * StepMark, showing an icon for a finished outcome and the step number otherwise.
 */


// The small circular badge that marks a setup step as done, failed, current, or pending.

@Composable
private fun StepNumberBadge(num: Int, mark: StepMark) {
    val c = MikaTheme.colors
    // The when covers every StepMark without an else, so a new mark value will not compile until
    // it gets a color pair here; fg is used both as the icon tint and as the text color.
    val (bg, fg) = when (mark) {
        StepMark.Done -> c.ok to c.onAccent
        StepMark.Current, StepMark.NeedsRestart -> c.accent to c.onAccent
        StepMark.Failed -> c.bad to c.onAccent
        StepMark.Todo, StepMark.Skipped -> c.greySoft to c.ink3
    }
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            StepMark.Done -> Icon(
                MikaIcons.check,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = fg,
            )

            StepMark.Failed -> Icon(
                MikaIcons.exclaim,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = fg,
            )

            else -> Text(
                num.toString(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = fg,
            )
        }
    }
}

/*
 * Draws the phone setup screen's notification guide as a tinted, rounded panel listing the lines
 * of PhoneSetupCopy.NOTIFY_GUIDE in order. Each line becomes a row with a numbered badge, an icon
 * picked by the same index, and the text.
 */


// Notification guide section of the phone setup screen: a column of numbered steps,
// each with an icon and its instruction text.

@Composable
internal fun NotifyGuide() {
    // Theme colors are read once and shared by the panel, the badges, the icons and the text.
    val c = MikaTheme.colors
    // Icons pair with guide lines by position, so the guide needs no more lines than this list has
    // entries.
    val icons = listOf(MikaIcons.Phone, MikaIcons.Bell, MikaIcons.Key)
    // Padding before the background leaves a top margin outside the panel, and padding after it
    // insets the rows inside.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-guide"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index is zero-based, and the badge adds one, so the first line shows 1.
        PhoneSetupCopy.NOTIFY_GUIDE.forEachIndexed { i, line ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(c.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "${i + 1}",
                        color = c.onAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The icon has a null contentDescription, so accessibility services read only the
                // step text.
                Icon(
                    icons[i],
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.accent,
                )
                // weight(1f) gives the text the row's remaining width, so long lines wrap instead
                // of overflowing.
                Text(
                    line,
                    modifier = Modifier.weight(1f),
                    color = c.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

/*
 * Lets the user type a pairing code, and optionally a port, by hand during phone setup, and checks
 * both through PairingCode before handing them to the caller. The entry stays hidden behind a
 * toggle. Editing either field clears the error, and the submit button recomputes it.
 */


// Collapsible manual pairing-code entry: a toggle, the code field, an optional port field,
// an error line and the submit button.
@Composable
internal fun ManualCode(
    askPort: Boolean,
    onSubmit: (code: String, port: Int?) -> Unit,
) {
    // The open flag and field text use rememberSaveable, so they survive configuration changes,
    // while the error uses plain remember and resets then.
    var open by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // A null error means no message is shown; only the submit handler sets it, and any edit clears
    // it.
    var error by remember { mutableStateOf<String?>(null) }

    Text(
        PhoneSetupCopy.MANUAL_TOGGLE,
        modifier = Modifier
            .padding(top = 8.dp)
            .clickable { open = !open }
            .padding(vertical = 4.dp)
            .testTag("setup-manual"),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
    // While the entry is collapsed, only the toggle text is drawn. The typed text is kept, so
    // reopening restores it.
    if (!open) return

    Text(PhoneSetupCopy.MANUAL_HINT, color = MikaTheme.colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; error = null },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .keepsKeyboard()
            .testTag("setup-code"),
        label = { Text(stringResource(R.string.phone_setup_code_label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    // When askPort is false, there is no port field, and any old port text is ignored because
    // parsedPort is forced to null.
    if (askPort) {
        OutlinedTextField(
            value = port,
            onValueChange = { port = it; error = null },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .keepsKeyboard()
                .testTag("setup-port"),
            label = { Text(stringResource(R.string.phone_setup_port_label)) },
            supportingText = { Text(stringResource(R.string.phone_setup_port_optional)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    error?.let {
        Text(it, modifier = Modifier.padding(top = 4.dp), color = MikaTheme.colors.bad, fontSize = 12.5.sp)
    }
    // onSubmit runs only when there is no error; the parsedCode != null check also lets parsedCode
    // pass as a non-null String.
    PillButton(
        text = PhoneSetupCopy.SUBMIT,
        primary = true,
        tag = "setup-submit",
        onClick = {
            val parsedCode = PairingCode.normalize(code)
            val parsedPort = if (askPort && port.isNotBlank()) PairingCode.port(port) else null
            error = when {
                // A code error comes first, so a bad code with a bad port shows only CODE_INVALID.
                parsedCode == null -> PhoneSetupCopy.CODE_INVALID
                // A blank port is allowed; for example, port "" calls onSubmit with a null port.
                // Only non-blank text that PairingCode.port rejects counts as an error.
                askPort && port.isNotBlank() && parsedPort == null -> PhoneSetupCopy.PORT_INVALID
                else -> null
            }
            if (error == null && parsedCode != null) onSubmit(parsedCode, parsedPort)
        },
    )
}

/*
 * Renders the phone-helper settings group: a status row, a re-pair row that calls onRepair
 * directly, and an unpair row. Unpairing is two-step: tapping the row only sets the remembered
 * confirmUnpair flag, which shows a dialog, and onUnpair runs only from the dialog's confirm
 * button. Every way out of the dialog clears the flag.
 */


@Composable
internal fun PillButton(
    text: String,
    primary: Boolean,
    tag: String? = null,
    onClick: () -> Unit,
) {
    // Maps primary to the Primary or Tonal kind, always at Small size with 10dp top padding; the
    // test tag is added only when tag is non-null, otherwise an empty Modifier leaves the chain
    // unchanged.
    MikaButton(
        text = text,
        onClick = onClick,
        kind = if (primary) ButtonKind.Primary else ButtonKind.Tonal,
        size = ButtonSize.Small,
        modifier = Modifier
            .padding(top = 10.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
    )
}

/**
 * Phone Helper section: status row, re-pair row and an unpair row that asks for confirmation.
 */
@Composable
fun PhoneHelperSection(
    status: BuiltinShellStatus,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    usbDebugging: Boolean = true,
) {
    // Unpairing asks for confirmation first.
    var confirmUnpair by remember { mutableStateOf(false) }
    GroupCard {
        // statusValue yields a pair that is split into the value text and its tone, which
        // ValueText in the status row uses together.
        val (value, tone) = PhoneSetupCopy.statusValue(status)

        ListRow(
            icon = MikaIcons.Phone,
            title = PhoneSetupCopy.ROW_TITLE,
            sub = PhoneSetupCopy.statusLine(status, usbDebugging),
            first = true,
        ) {
            ValueText(value, tone)
        }
        ListRow(
            icon = MikaIcons.Link,
            title = PhoneSetupCopy.REPAIR,
            sub = PhoneSetupCopy.REPAIR_SUBTITLE,
            onClick = onRepair,
        ) {
            Chevron()
        }
        // All three checks compare only against NotPaired, so every other status gets the bad
        // color and tone and a click handler; for NotPaired the handler is null.
        ListRow(
            icon = MikaIcons.Close,
            title = PhoneSetupCopy.UNPAIR,
            sub = PhoneSetupCopy.UNPAIR_SUBTITLE,
            titleColor = if (status != BuiltinShellStatus.NotPaired) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            tileTone = if (status != BuiltinShellStatus.NotPaired) TileTone.Bad else TileTone.Neutral,
            // Confirm first. Not clickable when nothing is paired.
            onClick = if (status != BuiltinShellStatus.NotPaired) ({ confirmUnpair = true }) else null,
        )
    }

    // Drawn after the card and driven only by confirmUnpair, so the dialog stays up across
    // recompositions until confirm, cancel or dismiss resets the flag.
    if (confirmUnpair) {
        MikaDialog(
            onDismiss = { confirmUnpair = false },
            title = { Text("解除配对？") },
            body = { Text("解除后内置助手将停用，需要重新配对才能恢复。") },
            confirm = {
                TextButton(onClick = { confirmUnpair = false; onUnpair() }) { Text("解除") }
            },
            dismiss = {
                TextButton(onClick = { confirmUnpair = false }) { Text("取消") }
            },
        )
    }
}

/*
 * Renders a compact card row that pairs the degraded-setup message with a tappable action. The row
 * holds no state and only forwards taps to the caller's onOpen.
 */


// Single-line card shown for a degraded phone setup, with an action link that opens the setup flow.
@Composable
fun PhoneSetupLine(onOpen: () -> Unit) {
    val mc = MikaTheme.colors
    val card = MikaShapes.card
    // Modifier order matters: the 12dp bottom padding comes before cardSurface, so it spaces the
    // card from what follows, while the later padding insets content inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .cardSurface(mc = mc, shape = card)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all width left beside the action, so long text wraps
        // instead of crowding the link.
        Text(
            PhoneSetupCopy.DEGRADED_LINE,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = mc.ink2,
            modifier = Modifier.weight(1f),
        )
        // clickable precedes padding(4.dp), so the 4dp padding is part of the tap area.
        Text(
            PhoneSetupCopy.DEGRADED_ACTION,
            fontSize = 14.sp,
            color = mc.accent,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(4.dp)
                .testTag("phone-setup-open"),
        )
    }
}
