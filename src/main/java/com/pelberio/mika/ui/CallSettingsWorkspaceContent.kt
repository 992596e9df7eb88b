/*
 * Renders the scrollable body of the call workspace for the selected tab, choosing between the
 * task, preferences, history and receive pages and binding each page's callbacks to runtime
 * operations. The selected tab and three navigation request counters drive a side effect that
 * hands the shared scroll state to syncCallNavigation along with the matching handled counters.
 * Busy flags, the action sequence counter, feedback and the locked-dial flag are state objects
 * owned by the caller and passed unchanged into every action on every tab. Because feedbackState
 * is shared, a result produced on one tab can still be shown after switching to another.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRecord
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.calls.CallTaskBrief
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.theme.MikaSpace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nearly every parameter is hoisted state whose `.value` is read during composition, so any change
 * to it recomposes this body. Each navigation request counter (task, device, live) is paired with
 * a handled counter, and both are passed together to syncCallNavigation. The three busy flags are
 * kept separate because the tabs combine them differently when deciding whether their controls are
 * interactive.
 */
@Composable
internal fun CallSettingsWorkspaceContent(
    tabState: MutableState<CallWorkspaceTab>,
    taskNavigationState: MutableIntState,
    handledTaskNavigationState: MutableIntState,
    deviceNavigationState: MutableIntState,
    handledDeviceNavigationState: MutableIntState,
    columnScope: ColumnScope,
    liveNavigationState: MutableIntState,
    handledLiveNavigationState: MutableIntState,
    idle: Boolean,
    pendingLockedDial: String?,
    ready: Boolean,
    device: CallDeviceControls,
    canStartStandby: Boolean,
    scope: CoroutineScope,
    runtime: CallRuntime,
    failureText: String,
    startStandby: () -> Unit,
    dialogState: MutableState<CallDialog?>,
    onInstructions: () -> Unit,
    taskDraft: CallTaskDraft,
    prepare: () -> Unit,
    onHelperSetup: () -> Unit,
    feedbackState: MutableState<CallActionResult?>,
    lastActionWasLockedDialState: MutableState<Boolean>,
    runtimeState: State<CallRuntimeState>,
    configState: State<CallConfig>,
    settingsBusyState: MutableState<Boolean>,
    controlBusyState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    lastActionState: MutableIntState,
    historyState: State<List<CallRecord>>,
    pendingReuseState: MutableState<Pair<String, CallTaskBrief>?>
) {
        // Remembered without keys, so one scroll state lives as long as this composable stays
        // composed. The Column and the navigation sync share it, and changing tabs does not reset
        // it.
        val pageScroll = rememberScrollState()
        // The keys are the tab and the three request counters, not the handled counters. Updating
        // a handled counter therefore does not restart the effect. Changing any key, for example
        // taskNavigationState going from 3 to 4, cancels a running sync and starts a new one.
        LaunchedEffect(
            tabState.value,
            liveNavigationState.intValue,
            taskNavigationState.intValue,
            deviceNavigationState.intValue
        ) {
            // Receives the scroll state together with each request/handled pair so the sync can
            // compare them. Nothing in this function compares them itself.
            syncCallNavigation(
                pageScroll,
                tabState,
                liveNavigationState,
                handledLiveNavigationState,
                taskNavigationState,
                handledTaskNavigationState,
                deviceNavigationState,
                handledDeviceNavigationState
            )
        }
        // Modifier.weight exists only inside a ColumnScope, which is why it is reached through
        // `with(columnScope)`. The page fills the parent column's remaining height and scrolls
        // within it. The test tag comes from the enum name in lower case: Task gives
        // "call-page-task" and History gives "call-page-history".
        Column(
            modifier = with(columnScope) { Modifier.weight(1f) }
                .fillMaxWidth()
                .verticalScroll(pageScroll)
                .padding(horizontal = MikaSpace.page)
                .padding(top = 8.dp, bottom = 24.dp)
                .testTag(
                    "call-page-${tabState.value.name.lowercase()}"
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // These two values are declared without an initializer and assigned only in the Task
            // branch, which is also the only branch that reads them. Kotlin's definite-assignment
            // check accepts this because no other branch uses them.
            val onCallSubmit: (CallTaskSubmission) -> Unit
            val onCallTabSelected: () -> Unit
            // A successful locked-dial result is hidden while its detail is available.
            val visibleFeedback =
                feedbackState.value
                    ?.takeIf {
                        // Feedback is shown only while idle. After a locked-dial action, a result
                        // is still shown if it failed or if no detail exists. Example: ok=true and
                        // lockedDialDetail non-null gives null, while ok=false with the same
                        // detail keeps the result.
                        idle &&
                            (!lastActionWasLockedDialState.value ||
                                !it.ok ||
                                runtimeState.value.lockedDialDetail == null)
                    }

            // The locked-dial detail appears as a footer note on the Task tab only when idle, when
            // no locked dial is pending, and when no feedback is visible. So on this tab the note
            // and the feedback never appear together.
            if (
                tabState.value == CallWorkspaceTab.Task &&
                idle &&
                pendingLockedDial == null &&
                visibleFeedback == null
            ) {
                runtimeState.value.lockedDialDetail?.let { warning ->
                    FooterNote(text = warning)
                }
            }

            // On the Task tab the same feedback goes into CallTaskScreen as a parameter instead,
            // so it is not drawn twice.
            if (tabState.value != CallWorkspaceTab.Task) {
                visibleFeedback?.let { feedback ->
                    CallFeedback(result = feedback)
                }
            }

            when (tabState.value) {
                CallWorkspaceTab.Task -> {
                    // Keyed on the state objects rather than their values, so the selector keeps
                    // the same identity across recompositions. The Receive tab builds an identical
                    // selector.
                    onCallTabSelected =
                        remember(tabState, deviceNavigationState) {
                            tabSelector(tabState, deviceNavigationState)
                        }
                    // Rebuilt only when scope, failureText or runtime change. The busy, sequence,
                    // feedback and locked-dial states go to performCallAction as objects, and that
                    // call runs submitTask.
                    onCallSubmit =
                        remember(scope, failureText, runtime) {
                            { submission ->
                                performCallAction(
                                    scope = scope,
                                    busyState = busyState,
                                    controlBusyState = controlBusyState,
                                    actionSequenceState = lastActionState,
                                    lastActionWasLockedDialState =
                                    lastActionWasLockedDialState,
                                    feedbackState = feedbackState,
                                    failureText = failureText
                                ) { submitTask(runtime, submission) }
                            }
                        }
                    // Same wiring as onCallSubmit except that it sets lockedDial = true and runs
                    // submitTaskAndRun. Presumably this is what marks the next result as a
                    // locked-dial action for the feedback filter above.
                    val onCallSubmitAndRun =
                        remember(scope, failureText, runtime) {
                            { submission: CallTaskSubmission ->
                                performCallAction(
                                    scope = scope,
                                    busyState = busyState,
                                    controlBusyState = controlBusyState,
                                    actionSequenceState = lastActionState,
                                    lastActionWasLockedDialState =
                                    lastActionWasLockedDialState,
                                    feedbackState = feedbackState,
                                    failureText = failureText,
                                    lockedDial = true
                            ) { submitTaskAndRun(runtime, submission) }
                            }
                        }
                    // `interactive` and `canSubmit` differ only in `idle`. For example, when the
                    // runtime is not idle but nothing is busy or pending, the form stays editable
                    // but cannot submit.
                    CallTaskScreen(
                        draft = taskDraft,
                        config = configState.value,
                        state = runtimeState.value,
                        ready = ready,
                        editable =
                            pendingLockedDial == null &&
                                !busyState.value &&
                                !controlBusyState.value,
                        canDial =
                            idle &&
                                pendingLockedDial == null &&
                                !busyState.value &&
                                !controlBusyState.value,
                        feedback = visibleFeedback,
                        onSetup =
                            onCallTabSelected,
                        onConfirm =
                            onCallSubmit,
                        onConfirmLocked =
                            onCallSubmitAndRun
                    )
                }
                CallWorkspaceTab.Settings -> {
                    // Marked as a settings action and enables the helper through
                    // setHelperEnabled(runtime, true). The Receive tab passes false instead.
                    val onOpenLockedDial = remember(scope, failureText, runtime) {
                        {
                            performCallAction(
                                scope = scope,
                                busyState = busyState,
                                controlBusyState = controlBusyState,
                                actionSequenceState = lastActionState,
                                lastActionWasLockedDialState = lastActionWasLockedDialState,
                                feedbackState = feedbackState,
                                failureText = failureText,
                                settingsAction = true
                            ) { setHelperEnabled(runtime, true) }
                        }
                    }
                    // This only sets the caller's dialog state; nothing in this function renders
                    // the dialog.
                    val onCredentials = remember(dialogState) {
                        { dialogState.value = CallDialog.Credentials }
                    }
                    val onProfile = remember(dialogState) {
                        { dialogState.value = CallDialog.Profile }
                    }
                    // Standby changes bypass performCallAction: they launch directly and report
                    // through settingsBusyState and feedbackState. The trailing Unit makes the
                    // lambda return Unit instead of the launched Job, so it fits a (Boolean) ->
                    // Unit parameter.
                    val onStandby = remember(scope, runtime, failureText) {
                        { verified: Boolean ->
                            scope.launch {
                                applyStandbySetting(verified, failureText, settingsBusyState, runtime, feedbackState)
                            }
                            Unit
                        }
                    }
                    // Same launch-and-return-Unit pattern as onStandby, saving the chosen
                    // locked-dial id through saveLockedDial.
                    val onLockedDial = remember(scope, runtime, failureText) {
                        { id: String ->
                            scope.launch {
                                saveLockedDial(id, failureText, settingsBusyState, runtime, feedbackState)
                            }
                            Unit
                        }
                    }
                    // This page also blocks interaction while settingsBusyState is set. Its `busy`
                    // flag combines the control and settings flags but ignores busyState. The
                    // device navigation counter is forwarded as liveNavigationVersion.
                    CallPreferencesPage(
                        config = configState.value,
                        state = runtimeState.value,
                        ready = ready,
                        liveNavigationVersion = deviceNavigationState.intValue,
                        interactive =
                            idle &&
                                pendingLockedDial == null &&
                                !busyState.value &&
                                !controlBusyState.value &&
                                !settingsBusyState.value,
                        busy = controlBusyState.value || settingsBusyState.value,
                        device = device,
                        canStartStandby = canStartStandby,
                        onPrepare = prepare,
                        onOpenLockedDial = onOpenLockedDial,
                        onCredentials = onCredentials,
                        onProfile = onProfile,
                        onStandbyNotifications = onStandby,
                        onLockedDial = onLockedDial,
                        onHelperSetup = onHelperSetup,
                        onStartStandby = startStandby
                    )
                }
                CallWorkspaceTab.History -> {
                    // Bound method references on runtime, remembered per runtime so the history
                    // section sees stable callbacks.
                    val onClearHistory = remember(runtime) { runtime::clearHistory }
                    val onDeleteHistory = remember(runtime) { runtime::deleteHistory }
                    val onRetryHistory = remember(runtime) { runtime::setHistoryHandled }
                    // Reuse is offered only when no locked dial is pending and neither busy flag
                    // is set. Otherwise the history section gets a null handler.
                    val onReuseHistory =
                        if (
                            pendingLockedDial == null &&
                            !busyState.value &&
                            !controlBusyState.value
                        ) {
                            // This remember call sits inside the condition, so its cached lambda
                            // is dropped whenever the condition turns false and rebuilt when it
                            // turns true again.
                            remember(taskDraft, tabState, taskNavigationState) {
                                { number: String, brief: CallTaskBrief ->
                                    if (taskDraft.hasContent) {
                                        pendingReuseState.value =
                                            number to brief
                                    } else {
                                        reuseTask(
                                            draft = taskDraft,
                                            tabState = tabState,
                                            taskNavigationState = taskNavigationState,
                                            number = number,
                                            brief = brief
                                        )
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    CallHistorySection(
                        history = historyState.value,
                        historyWriteFailed = runtimeState.value.historyWriteFailed,
                        onClear = onClearHistory,
                        onDelete = onDeleteHistory,
                        onMark = onRetryHistory,
                        onReuseTask = onReuseHistory
                    )
                }
                CallWorkspaceTab.Receive -> {
                    // Uses the same tabSelector inputs as the Task tab, so both pages change tabs
                    // and device navigation identically.
                    val onCallWorkspaceTabSelected =
                        remember(tabState, deviceNavigationState) {
                            tabSelector(tabState, deviceNavigationState)
                        }
                    // Unlike the Settings toggle, this one also passes device and startStandby to
                    // applyStandbyToggle. Both are therefore remember keys, so a new device or
                    // starter rebuilds the lambda.
                    val onStandby =
                        remember(
                            scope,
                            runtime,
                            failureText,
                            device,
                            startStandby
                        ) {
                            { verified: Boolean ->
                                scope.launch {
                                    applyStandbyToggle(
                                        verified,
                                        device,
                                        startStandby,
                                        failureText,
                                        settingsBusyState,
                                        runtime,
                                        feedbackState
                                    )
                                }
                                Unit
                            }
                        }
                    val onRules = remember(dialogState) {
                        { dialogState.value = CallDialog.Rules }
                    }
                    val onBypass = remember(dialogState) {
                        { dialogState.value = CallDialog.Bypass }
                    }
                    // The chosen minute count is passed unchanged to setAutoRevertMinutes through
                    // performCallAction as a settings action. The trailing Unit keeps the lambda's
                    // return type as Unit.
                    val onAutoRevert = remember(
                        scope,
                        failureText,
                        runtime
                    ) {
                        { minutes: Int
                            ->
                            performCallAction(
                                scope = scope,
                                busyState = busyState,
                                controlBusyState = controlBusyState,
                                actionSequenceState = lastActionState,
                                lastActionWasLockedDialState = lastActionWasLockedDialState,
                                feedbackState = feedbackState,
                                failureText = failureText,
                                settingsAction = true
                            ) { setAutoRevertMinutes(runtime, minutes) }
                            Unit
                        }
                    }
                    // Runs setHelperEnabled(runtime, false), the opposite of the Settings tab's
                    // onOpenLockedDial.
                    val onReceiveHelperSetup = remember(scope, failureText, runtime) {
                        {
                            performCallAction(
                                scope = scope,
                                busyState = busyState,
                                controlBusyState = controlBusyState,
                                actionSequenceState = lastActionState,
                                lastActionWasLockedDialState = lastActionWasLockedDialState,
                                feedbackState = feedbackState,
                                failureText = failureText,
                                settingsAction = true
                            ) { setHelperEnabled(runtime, false) }
                            Unit
                        }
                    }
                    // While busyState is set, this page stays interactive only when auto-answer is
                    // on. For example, busyState=true with autoAnswer=false gives false, but with
                    // autoAnswer=true it gives true, as long as neither the settings nor the
                    // control flag is set. canPassiveHelper is true only when the page is ready
                    // and standby notifications are not allowed.
                    CallReceivePage(
                        config = configState.value,
                        state = runtimeState.value,
                        ready = ready,
                        interactive =
                            !settingsBusyState.value &&
                                !controlBusyState.value &&
                                (!busyState.value ||
                                    configState.value.autoAnswer),
                        canStartStandby = canStartStandby,
                        canPassiveHelper = ready && !device.readiness.standbyNotificationsAllowed,
                        onTabSelected = onCallWorkspaceTabSelected,
                        onStandbyChanged = onStandby,
                        onRules = onRules,
                        onBypass = onBypass,
                        onAutoRevert = onAutoRevert,
                        onHelperSetup = onReceiveHelperSetup,
                        onPermissions = onInstructions,
                        onStartStandby = startStandby
                    )
                }
            }
        }
}
