/*
 * The screens of the tasks now running: for each run its goal, where it stands and the latest
 * frame of the screen it works on, newest state as it comes. Tapping a run opens its
 * conversation.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Each run in tasks.runs gets one card, in the list's order, and tapping a card opens that run's
 * conversation by its conversationId.
 */
@Composable
fun ScreensScreen(tasks: TaskCenterState, back: () -> Unit, openConversation: (String) -> Unit) {
    // Collected as Compose state, so each new list published to tasks.runs redraws the page,
    // adding or dropping cards as runs start and end.
    val runs by tasks.runs.collectAsState()
    PageScaffold(title = SCREENS, onBack = back) {
        // With no runs the page shows a note rather than staying blank.
        if (runs.isEmpty()) {
            EmptyNote(NO_RUNS)
        } else {
            // Each card's tap callback captures its own run, so it opens that run's conversation
            // and not the last one in the loop.
            runs.forEach { run -> RunScreenCard(run) { openConversation(run.conversationId) } }
        }
    }
}

/** One run: goal, state line and its latest frame, or a placeholder before the first frame. */
@Composable
private fun RunScreenCard(run: TaskRun, open: () -> Unit) {
    // Every card collects its own run's frame and state flows, so a new frame or step for one run
    // shows up without any change to the runs list.
    val frame by run.frames.collectAsState()
    val state by run.state.collectAsState()
    val c = MikaTheme.colors
    MikaCard(Modifier.padding(bottom = 12.dp).clip(MikaShapes.card).clickable(onClick = open)) {
        // When plainTitle gives an empty string, the raw goal is shown instead, so the card is
        // never left without a title; long goals stop at two lines.
        Text(ChatCopy.plainTitle(run.goal).ifEmpty { run.goal }, color = c.ink, style = MikaType.bodyStrong, maxLines = 2)
        Text(stateLine(state), Modifier.padding(top = 2.dp, bottom = 10.dp), color = c.ink3, style = MikaType.caption)
        // The frame is copied into a local value because a delegated property cannot be smart-cast
        // to non-null for the check below.
        val bitmap = frame
        if (bitmap != null) {
            // Fit keeps the whole frame visible at full width, and the height is capped at 480dp.
            Image(
                bitmap.asImageBitmap(),
                contentDescription = run.goal,
                modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).clip(MikaShapes.tile),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Until the first frame arrives, a 160dp box with the screens icon holds the space.
            Box(
                Modifier.fillMaxWidth().height(160.dp).clip(MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                Icon(MikaIcons.screens, contentDescription = null, Modifier.size(32.dp), tint = c.ink4)
            }
        }
    }
}

/** Where the run stands, in the task strings. */
@Composable
private fun stateLine(state: TaskState): String = when (state) {
    is TaskState.Running -> stringResource(R.string.step_number, state.step)
    is TaskState.Held -> stringResource(R.string.chat_paused)
    is TaskState.WaitingTakeover -> stringResource(R.string.takeover_title)
    is TaskState.Succeeded -> stringResource(R.string.task_done)
    is TaskState.Failed -> stringResource(R.string.task_not_done)
    // Cancelled is matched as an object, with no is check, unlike the other states.
    TaskState.Cancelled -> stringResource(R.string.task_stopped)
    // Idle, waiting for input and waiting for confirmation all read as running here, and only
    // Running shows the step number.
    TaskState.Idle, is TaskState.WaitingInput, is TaskState.WaitingConfirmation -> stringResource(R.string.task_running)
}

/**
 * These getters call tr on every read rather than once, so the text follows the language in effect
 * when the page is drawn.
 */
private val SCREENS: String get() = tr(R.string.screens_title)
private val NO_RUNS: String get() = tr(R.string.screens_no_runs)
