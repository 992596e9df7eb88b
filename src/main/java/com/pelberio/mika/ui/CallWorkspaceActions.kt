/*
 * The call workspace's plumbing outside composition: moving between tabs on a navigation request
 * (and scrolling the shared page back to the top), running a call action behind a busy flag with
 * its result as feedback, and the settings writes the pages trigger. Settings go through save,
 * which writes the config on the IO dispatcher and refreshes the runtime so its published state
 * follows; the call actions bind the runtime through the small *Action classes.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.calls.CallTaskBrief
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Handles each request counter that is ahead of its handled counter: the live request shows the
 * Receive tab, the task request the Task tab, the device request the Settings tab (whose page
 * brings the device rows into view itself). Live and task requests scroll the page to the top.
 */
internal suspend fun syncCallNavigation(
    scroll: ScrollState,
    tabState: MutableState<CallWorkspaceTab>,
    liveNavigation: MutableIntState,
    handledLiveNavigation: MutableIntState,
    taskNavigation: MutableIntState,
    handledTaskNavigation: MutableIntState,
    deviceNavigation: MutableIntState,
    handledDeviceNavigation: MutableIntState,
) {
    if (liveNavigation.intValue != handledLiveNavigation.intValue) {
        handledLiveNavigation.intValue = liveNavigation.intValue
        tabState.value = CallWorkspaceTab.Receive
        scroll.animateScrollTo(0)
    }
    if (taskNavigation.intValue != handledTaskNavigation.intValue) {
        handledTaskNavigation.intValue = taskNavigation.intValue
        tabState.value = CallWorkspaceTab.Task
        scroll.animateScrollTo(0)
    }
    if (deviceNavigation.intValue != handledDeviceNavigation.intValue) {
        handledDeviceNavigation.intValue = deviceNavigation.intValue
        tabState.value = CallWorkspaceTab.Settings
    }
}

/** Shows the Settings tab and asks it to bring the device rows into view. */
internal fun openDeviceSettings(
    tab: MutableState<CallWorkspaceTab>,
    deviceNavigation: MutableIntState,
) {
    tab.value = CallWorkspaceTab.Settings
    deviceNavigation.intValue += 1
}

internal fun tabSelector(
    tabState: MutableState<CallWorkspaceTab>,
    deviceNavigationState: MutableIntState,
): () -> Unit = OpenDeviceSettingsAction(tabState, deviceNavigationState)

/**
 * Runs one call action unless its busy flag is already set. Settings actions hold the control
 * flag, every other action the main busy flag. The feedback is cleared at the start and replaced
 * by the result only if no later action started meanwhile; a thrown error shows [failureText].
 */
internal fun performCallAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    controlBusyState: MutableState<Boolean>,
    actionSequenceState: MutableIntState,
    lastActionWasLockedDialState: MutableState<Boolean>,
    feedbackState: MutableState<CallActionResult?>,
    failureText: String,
    lockedDial: Boolean = false,
    settingsAction: Boolean = false,
    action: suspend () -> CallActionResult,
) {
    val busy = if (settingsAction) controlBusyState else busyState
    if (busy.value) return
    busy.value = true
    val sequence = actionSequenceState.intValue + 1
    actionSequenceState.intValue = sequence
    lastActionWasLockedDialState.value = lockedDial
    feedbackState.value = null
    scope.launch {
        val result = try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CallActionResult(false, failureText)
        } finally {
            busy.value = false
        }
        if (actionSequenceState.intValue == sequence) feedbackState.value = result
    }
}

internal suspend fun submitTask(runtime: CallRuntime, submission: CallTaskSubmission): CallActionResult =
    DialSubmissionAction(runtime, submission)()

/** Queues the task to dial once the screen locks. */
internal suspend fun submitTaskAndRun(runtime: CallRuntime, submission: CallTaskSubmission): CallActionResult =
    QueueLockedDialAction(runtime, submission)()

/**
 * Turning AI calls on saves the master switch and prepares the phone; turning them off stops the
 * runtime, which also saves the switch off.
 */
internal suspend fun setHelperEnabled(runtime: CallRuntime, enabled: Boolean): CallActionResult {
    if (!enabled) return StopCallAction(runtime)()
    withContext(Dispatchers.IO) {
        synchronized(runtime.settings) {
            runtime.settings.save(runtime.settings.state.value.copy(enabled = true))
        }
    }
    return runtime.prepare()
}

/** A positive count pauses auto-answer for that many minutes; zero or less resumes it. */
internal suspend fun setAutoRevertMinutes(runtime: CallRuntime, minutes: Int): CallActionResult =
    if (minutes > 0) PauseAutoAnswerAction(runtime, minutes)() else ResumeAutoAnswerAction(runtime)()

internal suspend fun applyStandbySetting(
    verified: Boolean,
    failureText: String,
    settingsBusy: MutableState<Boolean>,
    runtime: CallRuntime,
    feedback: MutableState<CallActionResult?>,
) = VerifiedSaveAction(verified, failureText, settingsBusy, runtime, feedback)()

internal suspend fun applyStandbyToggle(
    checked: Boolean,
    device: CallDeviceControls,
    startStandby: () -> Unit,
    failureText: String,
    settingsBusy: MutableState<Boolean>,
    runtime: CallRuntime,
    feedback: MutableState<CallActionResult?>,
) = CheckedStandbySaveAction(checked, device, startStandby, failureText, settingsBusy, runtime, feedback)()

/** Saves the preferred outgoing SIM. */
internal suspend fun saveLockedDial(
    id: String,
    failureText: String,
    settingsBusy: MutableState<Boolean>,
    runtime: CallRuntime,
    feedback: MutableState<CallActionResult?>,
) = IdSaveAction(id, failureText, settingsBusy, runtime, feedback)()

/** Loads a past task into the draft and shows it on the Task tab. */
internal fun reuseTask(
    draft: CallTaskDraft,
    tabState: MutableState<CallWorkspaceTab>,
    taskNavigationState: MutableIntState,
    number: String,
    brief: CallTaskBrief,
) {
    draft.fill(number, brief)
    tabState.value = CallWorkspaceTab.Task
    taskNavigationState.intValue += 1
}

/**
 * Writes [change] applied to the current config, unless a settings write is already running.
 * Returns whether it was saved; a rejected or failed write shows its own message, or
 * [failureText] when it has none, as feedback.
 */
internal suspend fun save(
    failureText: String,
    settingsBusy: MutableState<Boolean>,
    runtime: CallRuntime,
    feedback: MutableState<CallActionResult?>,
    change: (CallConfig) -> CallConfig,
): Boolean {
    if (settingsBusy.value) return false
    settingsBusy.value = true
    feedback.value = null
    return try {
        withContext(Dispatchers.IO) {
            synchronized(runtime.settings) {
                runtime.settings.save(change(runtime.settings.state.value))
            }
        }
        runtime.refresh()
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        feedback.value = CallActionResult(false, error.message ?: failureText)
        false
    } finally {
        settingsBusy.value = false
    }
}
