/*
 * Drives the whole teaching flow from the session phase in TeachRuntime's observed UI state.
 * TeachScreen picks one sub-screen per phase. Each button calls a runtime action, and the new
 * state it publishes re-renders the screen. Notices reach the user two ways: the runtime's own
 * notice at the top, and a local notice set by form checks or a refused start. The user must enter
 * a goal, pass validation, then confirm with Start, after which the app is sent to the background.
 */
package com.pelberio.mika.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.teach.TeachPhase
import com.pelberio.mika.core.teach.TeachStep
import com.pelberio.mika.core.teach.teachGoalAccepted
import com.pelberio.mika.core.teach.teachLine
import com.pelberio.mika.teach.TeachNotice
import com.pelberio.mika.teach.TeachRuntime
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
fun TeachScreen(teach: TeachRuntime, back: () -> Unit, openApproval: () -> Unit) {
    // collectAsState re-renders this screen each time runtime.ui emits a new value, so every phase
    // change switches the sub-screen below.
    val ui by teach.ui.collectAsState()
    val session = ui.session
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(stringResource(R.string.teach_title), MikaIcons.back, back, stringResource(R.string.back))
        Notice(ui.notice)
        // A null session is handled like Idle and Ready, so a fresh runtime shows the goal form.
        // The when must cover every TeachPhase plus null, so a new phase needs a branch here.
        when (session?.phase) {
            null, TeachPhase.Idle, TeachPhase.Ready -> GoalForm(teach, ui.hint)
            // Inside this branch phase is non-null, so session is known to be non-null. Only the
            // step count is passed on.
            TeachPhase.Recording, TeachPhase.Paused -> Live(teach, session.phase, session.steps.size)
            TeachPhase.Interrupted -> Interrupted(teach)
            // Drafting reuses the review screen but disables Generate, so a draft request cannot
            // be repeated while one runs.
            TeachPhase.Reviewing, TeachPhase.Drafting -> Review(teach, session.steps, session.phase == TeachPhase.Drafting)
            TeachPhase.Saved -> Saved(teach, openApproval)
        }
    }
}

@Composable
private fun Notice(notice: TeachNotice?) {
    // A null notice returns before any text is emitted. Each notice maps to exactly one string, so
    // a new TeachNotice value needs a branch here.
    val text = when (notice) {
        null -> return
        TeachNotice.Busy -> stringResource(R.string.teach_busy)
        TeachNotice.NoAccessibility -> stringResource(R.string.teach_need_a11y)
        TeachNotice.NeedGoal -> stringResource(R.string.teach_need_goal)
        TeachNotice.SecretGoal -> stringResource(R.string.teach_secret_goal)
        TeachNotice.DraftFailed -> stringResource(R.string.teach_draft_failed)
        TeachNotice.NoSteps -> stringResource(R.string.teach_no_steps)
        // SecretNote shares its text with the per-step hint shown for sensitive steps in
        // StepEditor.
        TeachNotice.SecretNote -> stringResource(R.string.teach_sensitive_note)
        TeachNotice.NoVisibleStop -> stringResource(R.string.teach_no_visible)
        TeachNotice.WatchLost -> stringResource(R.string.teach_watch_lost)
    }
    Text(text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MikaTheme.colors.warn, style = MikaType.body)
}

@Composable
private fun GoalForm(runtime: TeachRuntime, hint: String?) {
    // remember has no key, so goal takes the hint only on first composition and keeps whatever the
    // user types after that.
    var goal by remember { mutableStateOf(hint.orEmpty()) }
    var armed by remember { mutableStateOf(false) }
    var local by remember { mutableStateOf<TeachNotice?>(null) }
    // If a hint arrives later, it fills the field only while the field is empty. Text the user has
    // typed is never replaced.
    LaunchedEffect(hint) { if (goal.isEmpty() && !hint.isNullOrEmpty()) goal = hint }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("teach-form"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Notice(local)
        // The form has two stages. While unarmed it shows the disclosure and goal input. Once
        // armed it shows the goal read-only with a Start button.
        if (!armed) {
            Text(stringResource(R.string.teach_disclosure), color = MikaTheme.colors.ink, style = MikaType.body)
            OutlinedTextField(
                goal,
                { goal = it; local = null },
                modifier = Modifier.fillMaxWidth().testTag("teach-goal"),
                label = { Text(stringResource(R.string.teach_goal_label)) },
                placeholder = { Text(stringResource(R.string.teach_goal_placeholder)) },
            )
            MikaButton(stringResource(R.string.teach_continue), {
                // The blank check runs first: "   " yields NeedGoal even before teachGoalAccepted
                // is called. Only when both checks pass is local null and the form armed.
                local = when {
                    goal.isBlank() -> TeachNotice.NeedGoal
                    !teachGoalAccepted(goal) -> TeachNotice.SecretGoal
                    else -> null
                }
                if (local == null) armed = true
            }, kind = ButtonKind.Primary, size = ButtonSize.Medium)
        } else {
            Text(stringResource(R.string.teach_ready_body), color = MikaTheme.colors.ink, style = MikaType.body)
            Text(goal, color = MikaTheme.colors.ink2, style = MikaType.body)
            val context = LocalContext.current
            MikaButton(stringResource(R.string.teach_start), {
                // start returns null on success or a notice on refusal. On refusal armed stays
                // true, so the notice shows above Start and the user can retry. On success armed
                // is reset so the input returns later. The app goes to the background only when
                // context is an Activity.
                local = runtime.start(goal)
                if (local == null) {
                    armed = false
                    (context as? Activity)?.moveTaskToBack(true)
                }
            }, Modifier.testTag("teach-start"), kind = ButtonKind.Primary, size = ButtonSize.Medium)
        }
    }
}

@Composable
private fun Live(runtime: TeachRuntime, phase: TeachPhase, steps: Int) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(if (phase == TeachPhase.Recording) R.string.teach_learning else R.string.teach_paused), color = MikaTheme.colors.ink, style = MikaType.title)
        Text(stringResource(R.string.teach_notification), color = MikaTheme.colors.ink2, style = MikaType.body)
        // The captured step count is shown as a bare number with no label.
        Text(steps.toString(), color = MikaTheme.colors.ink3, style = MikaType.hint)
        val context = LocalContext.current
        // Recording offers Pause. Paused offers Resume, and the app moves to the background only
        // when resume returns null.
        if (phase == TeachPhase.Recording) MikaButton(stringResource(R.string.teach_pause), runtime::pause, size = ButtonSize.Medium)
        else MikaButton(stringResource(R.string.teach_resume), { if (runtime.resume() == null) (context as? Activity)?.moveTaskToBack(true) }, kind = ButtonKind.Primary, size = ButtonSize.Medium)
        MikaButton(stringResource(R.string.teach_end), runtime::end, kind = ButtonKind.Primary, size = ButtonSize.Medium)
        MikaButton(stringResource(R.string.teach_discard), runtime::discard, kind = ButtonKind.Tonal, size = ButtonSize.Medium)
    }
}

@Composable
private fun Interrupted(runtime: TeachRuntime) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val context = LocalContext.current
        Text(stringResource(R.string.teach_interrupted), color = MikaTheme.colors.ink, style = MikaType.body)
        // Uses the same resume handling as Live: the app is backgrounded only when the runtime
        // accepts the resume.
        MikaButton(stringResource(R.string.teach_resume), { if (runtime.resume() == null) (context as? Activity)?.moveTaskToBack(true) }, kind = ButtonKind.Primary, size = ButtonSize.Medium)
        MikaButton(stringResource(R.string.teach_end), runtime::end, size = ButtonSize.Medium)
        MikaButton(stringResource(R.string.teach_discard), runtime::discard, kind = ButtonKind.Tonal, size = ButtonSize.Medium)
    }
}

@Composable
private fun Review(runtime: TeachRuntime, steps: List<TeachStep>, drafting: Boolean) {
    // Discarding takes two taps. The first tap only sets confirm and reveals the warning. confirm
    // resets when Review leaves the composition.
    var confirm by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.teach_review), color = MikaTheme.colors.ink, style = MikaType.title)
        if (steps.isEmpty()) Text(stringResource(R.string.teach_no_steps), color = MikaTheme.colors.ink2)
        // Every captured step gets its own editor, shown in list order.
        steps.forEach { step -> StepEditor(runtime, step) }
        // Generate is enabled only when at least one step exists and no draft is in progress.
        MikaButton(stringResource(R.string.teach_generate), runtime::generate, Modifier.testTag("teach-generate"), kind = ButtonKind.Primary, size = ButtonSize.Medium, enabled = steps.isNotEmpty() && !drafting)
        if (confirm) {
            Text(stringResource(R.string.teach_discard_body), color = MikaTheme.colors.warn)
            MikaButton(stringResource(R.string.teach_discard), runtime::discard, kind = ButtonKind.Tonal, size = ButtonSize.Medium)
        } else MikaButton(stringResource(R.string.teach_discard), { confirm = true }, kind = ButtonKind.Tonal, size = ButtonSize.Medium)
    }
}

@Composable
private fun StepEditor(runtime: TeachRuntime, step: TeachStep) {
    // Keyed on the step id and its stored correction. The local text resets when the runtime
    // changes that value or a different step takes this slot.
    var correction by remember(step.id, step.correction) { mutableStateOf(step.correction.orEmpty()) }
    var explanation by remember(step.id, step.explanation) { mutableStateOf(step.explanation.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(step.teachLine(), color = MikaTheme.colors.ink, style = MikaType.body)
        if (step.insufficient) Text(stringResource(R.string.teach_insufficient_note), color = MikaTheme.colors.ink3, style = MikaType.hint)
        if (step.sensitiveOmitted) Text(stringResource(R.string.teach_sensitive_note), color = MikaTheme.colors.ink3, style = MikaType.hint)
        // Each keystroke sends both fields to annotate. The new correction is paired with the
        // current explanation so neither value is lost.
        OutlinedTextField(correction, {
            correction = it
            runtime.annotate(step.id, it, explanation)
        }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.teach_correction)) })
        // The clarify field appears only for steps flagged needsClarification. Otherwise
        // explanation keeps its stored value and is still passed along with corrections.
        if (step.needsClarification) OutlinedTextField(explanation, {
            explanation = it
            runtime.annotate(step.id, correction, it)
        }, modifier = Modifier.fillMaxWidth().testTag("teach-clarify"), label = { Text(stringResource(R.string.teach_clarify)) })
        // Removal is by step id, so it does not depend on the step's position in the list.
        Row { MikaButton(stringResource(R.string.teach_remove), { runtime.remove(step.id) }, kind = ButtonKind.Tonal, size = ButtonSize.Small) }
    }
}

@Composable
private fun Saved(runtime: TeachRuntime, onOpenDrafts: () -> Unit) {
    // Open drafts only calls the navigation callback. Discard stays available once the draft is
    // saved.
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.teach_draft_ready), color = MikaTheme.colors.ink, style = MikaType.body)
        MikaButton(stringResource(R.string.teach_open_drafts), onOpenDrafts, kind = ButtonKind.Primary, size = ButtonSize.Medium)
        MikaButton(stringResource(R.string.teach_discard), runtime::discard, kind = ButtonKind.Tonal, size = ButtonSize.Medium)
    }
}
