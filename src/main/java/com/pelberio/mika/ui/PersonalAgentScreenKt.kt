/*
 * Wraps the screen's Compose state holders in small read and write functions, and turns user
 * actions into state changes and `PersonalRuntime` calls. `sendMessage` takes the trimmed draft
 * and clears the input at once. It then sends the text in a coroutine and restores it with an
 * error message if the send throws. `scrollToLatest` and the task handlers share the follow flag
 * and the selected and replay task slots, so all of them work on the same state objects.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.pelberio.mika.core.personal.PersonalState
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.personal.PersonalPhonePreview
import com.pelberio.mika.personal.PersonalRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This section of the personal agent screen file holds the state readers and writers
// used by the screen, plus the send action and a few small event handlers.

private fun readState(state: State<PersonalState>): PersonalState = state.value

private fun readActionError(actionError: State<String?>): String? = actionError.value

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

private fun readVoiceHolding(voiceHolding: MutableState<Boolean>): Boolean = voiceHolding.value

private fun writeVoiceHolding(voiceHolding: MutableState<Boolean>, value: Boolean) {
    voiceHolding.value = value
}

private fun readProfile(profile: MutableState<Boolean>): Boolean = profile.value

private fun writeProfile(profile: MutableState<Boolean>, value: Boolean) {
    profile.value = value
}

private fun readSelectedTask(selectedTask: MutableState<String?>): String? = selectedTask.value

private fun writeSelectedTask(selectedTask: MutableState<String?>, value: String?) {
    selectedTask.value = value
}

private fun readReplayTask(replayTask: MutableState<String?>): String? = replayTask.value

private fun writeReplayTask(replayTask: MutableState<String?>, value: String?) {
    replayTask.value = value
}

private fun readOpeningPreview(openingPreview: MutableState<PersonalPhonePreview?>): PersonalPhonePreview? = openingPreview.value

private fun writeOpeningPreview(
    openingPreview: MutableState<PersonalPhonePreview?>,
    value: PersonalPhonePreview?
) {
    openingPreview.value = value
}

private fun readSendError(sendError: MutableState<String?>): String? = sendError.value

private fun writeSendError(sendError: MutableState<String?>, value: String?) {
    sendError.value = value
}

private fun readFollowLatest(followLatest: MutableState<Boolean>): Boolean = followLatest.value

private fun writeFollowLatest(followLatest: MutableState<Boolean>, value: Boolean) {
    followLatest.value = value
}

/**
 * `MutableIntState` is read through `intValue`, so the count stays a primitive `Int` without
 * boxing.
 */
private fun readComposerHeight(composerHeight: MutableIntState): Int = composerHeight.intValue

private fun writeComposerHeight(composerHeight: MutableIntState, value: Int) {
    composerHeight.intValue = value
}

private fun readPreviousComposerHeight(previousComposerHeight: MutableIntState): Int {
    return previousComposerHeight.intValue
}

private fun writePreviousComposerHeight(previousComposerHeight: MutableIntState, value: Int) {
    previousComposerHeight.intValue = value
}

private fun readPreviousMessageCount(previousMessageCount: MutableIntState): Int {
    return previousMessageCount.intValue
}

private fun writePreviousMessageCount(previousMessageCount: MutableIntState, value: Int) {
    previousMessageCount.intValue = value
}

/**
 * The draft is cleared, the keyboard hidden and the follow flag set synchronously, before the
 * launched send runs, so the screen updates even while the send is still pending.
 */
private fun sendMessage(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    draft: MutableState<String>,
    followLatest: MutableState<Boolean>,
    runtime: PersonalRuntime,
    sendError: MutableState<String?>
) {
    // Trimming means a whitespace-only draft such as "   " becomes empty. It returns here and is
    // left untouched in the input.
    val text = readDraft(draft).trim()
    if (text.isEmpty()) return
    // The local `text` keeps the message after the draft is emptied. Only this copy is sent or
    // written back on failure.
    writeDraft(draft, "")
    keyboard?.hide()
    writeFollowLatest(followLatest, true)
    scope.launch {
        // Catching `Throwable` also catches cancellation of `scope`. In that case the draft is
        // restored and an error is recorded too.
        try {
            runtime.send(text)
        } catch (exception: Throwable) {
            // Put the text back so the user can retry.
            writeDraft(draft, text)
            // The fixed fallback text is used only when the exception carries no message.
            writeSendError(sendError, exception.message ?: "发送失败，请再试一次。")
        }
    }
}

/**
 * The follow flag is set before the launch, so it is turned on even when there are no messages to
 * scroll to.
 */
private fun scrollToLatest(
    scope: CoroutineScope,
    followLatest: MutableState<Boolean>,
    list: LazyListState,
    messages: List<*>
) {
    writeFollowLatest(followLatest, true)
    scope.launch {
        // For an empty list `lastIndex` is -1, so the guard skips the scroll instead of passing an
        // invalid index.
        if (messages.isNotEmpty()) list.animateScrollToItem(messages.lastIndex)
    }
}

private fun readHasReplay(hasReplay: State<Boolean>): Boolean = hasReplay.value

/**
 * The selection is cleared first, so the task's selected state is gone before the callback
 * receives its `conversationId`.
 */
private fun openTask(
    onOpenTask: (String?) -> Unit,
    task: PersonalTask,
    selectedTask: MutableState<String?>
) {
    writeSelectedTask(selectedTask, null)
    onOpenTask(task.conversationId)
}

private fun stopTask(runtime: PersonalRuntime, task: PersonalTask) {
    runtime.stop(task.id)
}

/**
 * Replaying also clears the selection. It stores the task's `conversationId`, not its `id`, in the
 * replay slot.
 */
private fun replayTask(
    task: PersonalTask,
    selectedTask: MutableState<String?>,
    replayTask: MutableState<String?>
) {
    writeSelectedTask(selectedTask, null)
    writeReplayTask(replayTask, task.conversationId)
}

/**
 * Both error sources are reset: first the local send error, then the runtime's own error.
 */
private fun clearSendError(runtime: PersonalRuntime, sendError: MutableState<String?>) {
    writeSendError(sendError, null)
    runtime.clearError()
}
