/*
 * The Calls page: a top bar, the workspace tabs, the live call card while a call is up, the
 * pending locked-dial row, and the selected tab's scrolling body (CallSettingsWorkspaceContent).
 * This composable owns the workspace state the body and its actions share: the tab, the
 * navigation request and handled counters, the busy flags, the action sequence, the feedback, the
 * open dialog, the task draft and a reuse waiting for confirmation. A new live call, or opening
 * the page for a call (calling), asks the workspace to show the Receive tab.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallPhase
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.calls.CallTaskBrief
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSpace

/**
 * Collects the runtime, settings and history flows and holds every piece of workspace state in
 * this composable. The state holders are passed down to the body, the dialogs and
 * performCallAction, so the tabs, the live card and the dialogs all read and write the same flags
 * and counters.
 */
@Composable
fun CallSettingsScreen(
    calls: CallRuntime,
    onBack: () -> Unit,
    calling: Boolean = false,
) {
    // collectAsState turns each flow into Compose state, so a new emission recomposes the parts
    // that read it.
    val runtimeState = calls.state.collectAsState()
    val configState = calls.settings.state.collectAsState()
    val historyState = calls.history.collectAsState()
    val scope = rememberCoroutineScope()
    // Resolved here during composition because stringResource cannot be called from the coroutines
    // that later report a failure.
    val failureText = stringResource(R.string.calls_action_failed)

    // Saveable state keeps the chosen tab across activity recreation; a fresh screen starts on
    // Receive.
    val tabState = rememberSaveable { mutableStateOf(CallWorkspaceTab.Receive) }
    // Opening the page for a call starts with one live request pending.
    val liveNavigationState = rememberSaveable { mutableIntStateOf(if (calling) 1 else 0) }
    // Each handled counter starts at 0, so a request is pending whenever its counter differs.
    // Opened with calling, the live pair is 1 vs 0, and the sync switches to Receive once.
    val handledLiveNavigationState = rememberSaveable { mutableIntStateOf(0) }
    // The task pair works the same way, so reusing a past task can bring up the Task tab.
    val taskNavigationState = rememberSaveable { mutableIntStateOf(0) }
    val handledTaskNavigationState = rememberSaveable { mutableIntStateOf(0) }
    // The device pair sends the workspace to the Settings tab, whose page brings the device rows
    // into view.
    val deviceNavigationState = rememberSaveable { mutableIntStateOf(0) }
    val handledDeviceNavigationState = rememberSaveable { mutableIntStateOf(0) }
    // The busy flags, sequence, feedback and pending reuse use plain remember, so unlike the
    // counters and the dialog they start from their initial values after recreation.
    val busyState = remember { mutableStateOf(false) }
    val controlBusyState = remember { mutableStateOf(false) }
    val settingsBusyState = remember { mutableStateOf(false) }
    // performCallAction increments this for each action it starts and shows a result only if no
    // later action has moved it on, so an older result never overwrites a newer one.
    val lastActionState = remember { mutableIntStateOf(0) }
    // A null value means no outcome note is shown.
    val feedbackState = remember { mutableStateOf<CallActionResult?>(null) }
    val lastActionWasLockedDialState = remember { mutableStateOf(false) }
    // The open dialog is saveable, so it reopens after recreation.
    val dialogState = rememberSaveable { mutableStateOf<CallDialog?>(null) }
    // Holds the number and brief of a reuse that is waiting for confirmation; null means no
    // confirmation dialog.
    val pendingReuseState = remember { mutableStateOf<Pair<String, CallTaskBrief>?>(null) }
    // The draft uses its own Saver so the text being edited survives recreation.
    val taskDraft = rememberSaveable(saver = CallTaskDraft.Saver) { CallTaskDraft() }

    // A failure inside the device controls reports the same generic failure text as feedback.
    val device = rememberCallDeviceControls(calls) {
        feedbackState.value = CallActionResult(false, failureText)
    }
    val state = runtimeState.value
    // Idle needs both an IDLE phase and no call id; a call id with an IDLE phase still counts as
    // busy with a call.
    val idle = state.phase == CallPhase.IDLE && state.callId == null
    val ready = state.prepared
    // Standby can start only when both the phone permission and the standby notifications are
    // allowed.
    val canStartStandby = device.readiness.phoneAllowed && device.readiness.standbyNotificationsAllowed

    // Runs one control action (prepare, standby, call controls) behind the control flag.
    fun control(action: suspend () -> CallActionResult) = performCallAction(
        scope = scope,
        busyState = busyState,
        controlBusyState = controlBusyState,
        actionSequenceState = lastActionState,
        lastActionWasLockedDialState = lastActionWasLockedDialState,
        feedbackState = feedbackState,
        failureText = failureText,
        settingsAction = true,
        action = action,
    )
    // control passes settingsAction = true, so prepare, standby and every live-call control share
    // controlBusyState. A second tap while one of them runs is dropped. remember(calls) keeps
    // these lambdas stable until the runtime instance changes.
    val prepare = remember(calls) { { control { calls.prepare() } } }
    val startStandby = remember(calls) { { control { calls.startBackgroundStandby() } } }
    // The helper row prepares the phone through the helper; without one connected, the runtime's
    // answer says to connect it first.
    val onHelperSetup = prepare

    // Each new call asks for the Receive tab, where its card and controls sit.
    LaunchedEffect(state.callId) {
        // Keyed on the call id, so clearing the id to null adds nothing, while each new id adds
        // one. Opened with calling while a call is already up, the counter goes from 1 to 2; the
        // sync only checks for a difference, so the tab still switches once.
        if (state.callId != null) liveNavigationState.intValue += 1
    }

    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(stringResource(R.string.calls_title), MikaIcons.back, onBack, stringResource(R.string.back))
            // The selection is stored as an enum and mapped by ordinal both ways. Each test tag is
            // the lowercased entry name, for example Receive becomes "call-tab-receive".
            SegmentedControl(
                labels = CallWorkspaceTab.entries.map { stringResource(it.label) },
                selected = tabState.value.ordinal,
                onSelect = { tabState.value = CallWorkspaceTab.entries[it] },
                modifier = Modifier.padding(horizontal = MikaSpace.page, vertical = 4.dp),
                testTags = CallWorkspaceTab.entries.map { "call-tab-${it.name.lowercase()}" },
            )
            // The live card is drawn only while the runtime reports a call id, and its buttons are
            // disabled while any control action is running.
            if (state.callId != null) {
                CallLiveCard(
                    state = state,
                    enabled = !controlBusyState.value,
                    onAnswer = { id -> control { AnswerCallAction(calls, id)() } },
                    onHangup = { id -> control { HangupCallAction(calls, id)() } },
                    onCancelAutoAnswer = { id -> control { CancelAutoAnswerAction(calls, id)() } },
                    onTakeOver = { id -> control { TakeOverCall(calls, id, CallsCopy.LIVE_TAKE_OVER_FAILED)() } },
                )
            }
            // The pending row captures the request id it was drawn for, so cancelling targets that
            // request even if the state changes later.
            state.lockedDialRequestId?.let { requestId ->
                CallLockedDialPendingRow(state, !controlBusyState.value) {
                    control { calls.cancelLockedDial(requestId) }
                }
            }
            // The body receives the same state holders created above rather than copies, and
            // columnScope = this lets it lay itself out inside this Column.
            CallSettingsWorkspaceContent(
                tabState = tabState,
                taskNavigationState = taskNavigationState,
                handledTaskNavigationState = handledTaskNavigationState,
                deviceNavigationState = deviceNavigationState,
                handledDeviceNavigationState = handledDeviceNavigationState,
                columnScope = this,
                liveNavigationState = liveNavigationState,
                handledLiveNavigationState = handledLiveNavigationState,
                idle = idle,
                pendingLockedDial = state.lockedDialRequestId,
                ready = ready,
                device = device,
                canStartStandby = canStartStandby,
                scope = scope,
                runtime = calls,
                failureText = failureText,
                startStandby = startStandby,
                dialogState = dialogState,
                onInstructions = device.notificationAction,
                taskDraft = taskDraft,
                prepare = prepare,
                onHelperSetup = onHelperSetup,
                feedbackState = feedbackState,
                lastActionWasLockedDialState = lastActionWasLockedDialState,
                runtimeState = runtimeState,
                configState = configState,
                settingsBusyState = settingsBusyState,
                controlBusyState = controlBusyState,
                busyState = busyState,
                lastActionState = lastActionState,
                historyState = historyState,
                pendingReuseState = pendingReuseState,
            )
        }
    }

    // Dismissing clears dialogState, which removes the dialog on the next composition.
    dialogState.value?.let { dialog ->
        CallSettingsDialog(
            dialog = dialog,
            config = configState.value,
            runtime = calls,
            scope = scope,
            failureText = failureText,
            settingsBusy = settingsBusyState,
            feedback = feedbackState,
            onDismiss = { dialogState.value = null },
        )
    }
    // A reuse that would overwrite a draft in progress waits here for confirmation.
    pendingReuseState.value?.let { (number, brief) ->
        MikaDialog(
            onDismiss = { pendingReuseState.value = null },
            title = { Text(CallsCopy.REUSE_TITLE) },
            body = { Text(CallsCopy.REUSE_BODY) },
            confirm = {
                TextButton(onClick = {
                    pendingReuseState.value = null
                    reuseTask(taskDraft, tabState, taskNavigationState, number, brief)
                }) { Text(CallsCopy.REUSE_CONFIRM) }
            },
            dismiss = {
                TextButton(onClick = { pendingReuseState.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * The call that is up: its number, phase and live transcript, with the controls the runtime
 * currently allows. Each control is bound to this call's id.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CallLiveCard(
    state: CallRuntimeState,
    enabled: Boolean,
    onAnswer: (String) -> Unit,
    onHangup: (String) -> Unit,
    onCancelAutoAnswer: (String) -> Unit,
    onTakeOver: (String) -> Unit,
) {
    // Returns without drawing anything when there is no call id, so every button below has a
    // non-null id to bind.
    val callId = state.callId ?: return
    // Priority: a running auto-answer countdown comes first, then an active AI session, and
    // otherwise just the phase.
    val status = when {
        state.autoAnswerRemainingSeconds != null ->
            stringResource(R.string.calls_live_countdown, CallsCopy.phase(state.phase), CallsCopy.stage(state.autoAnswerStage), state.autoAnswerRemainingSeconds)
        state.aiActive -> stringResource(R.string.calls_standby_ai_active)
        else -> CallsCopy.phase(state.phase)
    }
    GroupCard(Modifier.padding(horizontal = MikaSpace.page).testTag("call-live")) {
        // The number is wrapped in Unicode left-to-right isolate marks, so it keeps its digit
        // order inside right-to-left text; a null number shows the unknown-number text instead.
        ListRow(
            icon = MikaIcons.phone,
            title = state.number?.let { "\u2066$it\u2069" } ?: stringResource(R.string.calls_unknown_number),
            subtitle = status,
            detail = state.detail,
            first = true,
            iconTint = if (state.aiActive) TileTone.Ok else TileTone.Accent,
        )
        // The transcript block appears only when there is text. It is capped at 160 dp and scrolls
        // on its own, so a long transcript does not push the controls off the card.
        if (state.liveTranscript.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each transcript entry is drawn in order through CallTranscriptText.
                state.liveTranscript.forEach { CallTranscriptText(it) }
            }
        }
        // FlowRow wraps the buttons onto a new line when they do not fit the width.
        FlowRow(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each button depends on its own runtime flag, so several can appear together, and
            // each sends the call id captured above.
            if (state.canAnswer) {
                MikaButton(CallsCopy.LIVE_ANSWER, { onAnswer(callId) }, size = ButtonSize.Small, enabled = enabled)
            }
            // Cancelling auto-answer is offered only while an auto-answer is pending for this
            // call.
            if (state.pendingAutoAnswer) {
                MikaButton(
                    CallsCopy.LIVE_CANCEL_AUTO, { onCancelAutoAnswer(callId) },
                    kind = ButtonKind.Secondary, size = ButtonSize.Small, enabled = enabled,
                )
            }
            // Take over is offered only when the runtime reports canTakeOver.
            if (state.canTakeOver) {
                MikaButton(
                    stringResource(R.string.action_take_over), { onTakeOver(callId) },
                    kind = ButtonKind.Tonal, size = ButtonSize.Small, enabled = enabled,
                )
            }
            // Hang up is offered only when the runtime reports canHangUp; like the others, it is
            // disabled while a control action runs.
            if (state.canHangUp) {
                MikaButton(
                    CallsCopy.LIVE_HANG_UP, { onHangup(callId) },
                    kind = ButtonKind.Secondary, size = ButtonSize.Small, enabled = enabled,
                )
            }
        }
    }
}
