/*
 * Collects a one-off outgoing call task and shows it for review before anything is dialed. The
 * form takes a number, a goal, questions, optional context and constraints, and a SIM for this
 * call only. Every field writes straight into the mutable draft. Each recomposition derives a
 * normalized number, the SIM that would be used and a validated brief from the draft. The review
 * button is enabled only when the number and the brief both exist. Pressing it freezes them into a
 * CallTaskSubmission held in local state, and the review dialog hands that frozen copy to
 * onConfirm or onConfirmLocked. The SIM dialog changes nothing but draft.simOverride.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallPolicy
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.calls.CallSim
import com.pelberio.mika.calls.CallTaskBrief
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Inputs never change the draft except through their callbacks. editable disables the inputs and
 * the review button. ready and canDial, together with the SIM list at that moment, decide whether
 * the review dialog may dial.
 */
@Composable
internal fun CallTaskScreen(
    draft: CallTaskDraft,
    config: CallConfig,
    state: CallRuntimeState,
    ready: Boolean,
    editable: Boolean,
    canDial: Boolean,
    feedback: CallActionResult?,
    onSetup: () -> Unit,
    onConfirm: (CallTaskSubmission) -> Unit,
    onConfirmLocked: (CallTaskSubmission) -> Unit,
) {
    // The fold and SIM-dialog flags use rememberSaveable, so they survive configuration changes.
    var contextOpen by rememberSaveable { mutableStateOf(false) }
    var constraintsOpen by rememberSaveable { mutableStateOf(false) }
    var showSims by rememberSaveable { mutableStateOf(false) }
    // The pending review uses plain remember, so an open review is dropped when the activity is
    // recreated and the user must press review again.
    var review by remember { mutableStateOf<CallTaskSubmission?>(null) }
    // A null result means CallPolicy rejected the typed text. That null marks the number field as
    // an error and disables review.
    val number = CallPolicy.outgoingNumber(draft.number)
    // Length is measured after trimming, so surrounding spaces don't count against the cap: "  hi
    // " counts as 2.
    val goalLength = draft.goal.trim().length
    val maxGoal = 400
    // Each line is one question. Lines are trimmed and blank ones dropped, so "a\n\n b " becomes
    // ["a", "b"]. The list is recomputed only when the raw text changes.
    val questions = remember(draft.questions) {
        draft.questions.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
    }
    // This check only drives the questions field's error text: more than 8 questions, or any
    // question longer than 200 characters. Whether review is allowed depends on brief below.
    val badQuestions = questions.size > 8 ||
        questions.any { it.length > 200 }
    // sim is the SIM this call would use, given the override and the saved preferred SIM, and may
    // be null. preferredSim is non-null only while the saved preferred id is among the current
    // options.
    val sim = CallPolicy.chooseOutgoingSim(state.simOptions, draft.simOverride, config.defaultOutgoingSimId)
    val preferredSim = state.simOptions.firstOrNull { it.id == config.defaultOutgoingSimId }
    // Reused as the setup button label and as the SIM label of a submission that has no SIM.
    val noSim = stringResource(R.string.calls_task_pick_sim)
    // Validation runs once here and the result is reused: the Call button enables off the
    // same instance that will be submitted when reviewed.
    val brief = remember(draft.goal, questions, draft.context, draft.constraints) {
        // runCatching turns any exception from building or validating the brief into null. Invalid
        // input therefore just leaves the review button disabled, and the same snapshot instance
        // later goes into the submission.
        runCatching {
            CallTaskBrief(draft.goal, questions, draft.context, draft.constraints).validatedSnapshot()
        }.getOrNull()
    }
    // Shown above the form whenever the caller passes a result.
    if (feedback != null) CallFeedback(feedback)
    Column(
        Modifier.fillMaxWidth().testTag("call-task-fields"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The text direction is forced to left-to-right so that a leading + and the digits keep
        // their order in right-to-left locales. The error appears only for non-blank text, so an
        // empty field is never flagged.
        OutlinedTextField(
            value = draft.number,
            onValueChange = { draft.number = it },
            modifier = Modifier.fillMaxWidth().testTag("call-number"),
            enabled = editable,
            textStyle = TextStyle(textDirection = TextDirection.Ltr),
            label = { Text(stringResource(R.string.calls_number)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            isError = draft.number.isNotBlank() && number == null,
            supportingText = if (draft.number.isNotBlank() && number == null) {{ Text(stringResource(R.string.calls_number_invalid)) }} else null,
            singleLine = true,
        )
        // Above the cap, the supporting text shows the count against it: a trimmed goal of 412
        // characters shows 412 and 400.
        OutlinedTextField(
            value = draft.goal,
            onValueChange = { draft.goal = it },
            modifier = Modifier.fillMaxWidth().testTag("call-task-goal"),
            enabled = editable,
            label = { Text(stringResource(R.string.calls_task_goal)) },
            placeholder = { Text(stringResource(R.string.calls_task_goal_hint)) },
            isError = goalLength > maxGoal,
            supportingText = if (goalLength > maxGoal) {{
                Text(stringResource(R.string.calls_task_limit, goalLength, maxGoal))
            }} else null,
            maxLines = 3,
            minLines = 2,
        )
        // Error and supporting text both follow badQuestions, which counts the trimmed, non-blank
        // lines rather than the raw text.
        OutlinedTextField(
            value = draft.questions,
            onValueChange = { draft.questions = it },
            modifier = Modifier.fillMaxWidth().testTag("call-task-questions"),
            enabled = editable,
            label = { Text(stringResource(R.string.calls_task_questions)) },
            placeholder = { Text(stringResource(R.string.calls_task_questions_hint)) },
            supportingText = if (badQuestions) {{ Text(stringResource(R.string.calls_task_questions_limit)) }} else null,
            isError = badQuestions,
            maxLines = 4,
            minLines = 2,
        )
    }
    Spacer(Modifier.height(8.dp))
    GroupCard {
        // The first matching branch wins. Preferred A, no override and A chosen gives the
        // preferred summary. Override B while A is preferred and present names both. An override
        // equal to the preferred id falls through to the plain label. No SIM, a saved preferred id
        // and no override means the preferred SIM is unavailable. Any other case asks the user to
        // pick.
        ListRow(
            icon = MikaIcons.phone,
            title = stringResource(R.string.calls_sim),
            summary = when {
                sim != null && draft.simOverride == null && sim.id == config.defaultOutgoingSimId ->
                    stringResource(R.string.calls_sim_preferred, sim.label)
                sim != null && preferredSim != null && sim.id != preferredSim.id ->
                    stringResource(R.string.calls_task_sim_override_summary, sim.label, preferredSim.label)
                sim != null -> sim.label
                config.defaultOutgoingSimId != null && draft.simOverride == null ->
                    stringResource(R.string.calls_sim_unavailable)
                else -> noSim
            },
            first = true,
            onClick = if (editable) ({ showSims = true }) else null,
        ) {
            // The trailing chevron is decorative, so it has no content description.
            Icon(MikaIcons.chevron, contentDescription = null)
        }
    }
    GroupCard {
        // The summary only says whether the context is blank or filled. Collapsing hides the
        // field, but the text stays in the draft and still goes into the brief.
        CallFoldRow(
            icon = MikaIcons.doc,
            title = stringResource(R.string.calls_task_context),
            open = contextOpen,
            tag = "call-task-context-fold",
            summary = stringResource(if (draft.context.isBlank()) R.string.calls_task_optional else R.string.calls_task_filled),
            onToggle = { contextOpen = !contextOpen },
        )
        // The field is composed only while its fold is open.
        if (contextOpen) {
            CallTaskLongField(
                value = draft.context,
                onValue = { draft.context = it },
                label = stringResource(R.string.calls_task_context),
                editable = editable,
                length = draft.context.trim().length,
                max = 1000,
                tag = "call-task-context",
            )
        }
        HorizontalDivider()
        // Works like the context fold, with its own open flag, so the two folds open and close
        // independently.
        CallFoldRow(
            icon = MikaIcons.key,
            title = stringResource(R.string.calls_task_constraints),
            open = constraintsOpen,
            tag = "call-task-constraints-fold",
            summary = stringResource(if (draft.constraints.isBlank()) R.string.calls_task_optional else R.string.calls_task_filled),
            onToggle = { constraintsOpen = !constraintsOpen },
        )
        if (constraintsOpen) {
            CallTaskLongField(
                value = draft.constraints,
                onValue = { draft.constraints = it },
                label = stringResource(R.string.calls_task_constraints),
                editable = editable,
                length = draft.constraints.trim().length,
                max = 600,
                tag = "call-task-constraints",
            )
        }
    }
    // When setup isn't ready, a setup action appears, labelled with the pick-SIM text.
    if (!ready) {
        OutlinedButton(onClick = onSetup, modifier = Modifier.fillMaxWidth()) { Text(noSim) }
    }
    // The null check in onClick gives non-null values for the submission, even though the enabled
    // flag already requires both.
    CallPrimaryButton(
        text = stringResource(R.string.calls_task_review),
        enabled = editable && number != null && brief != null,
        modifier = Modifier.testTag("call-task-review"),
        onClick = {
            if (number != null && brief != null) {
                // These values are frozen at the moment of pressing, so later edits to the draft
                // don't change what the dialog shows or dials. With no SIM, simId is null and
                // simLabel falls back to noSim.
                review = CallTaskSubmission(
                    number = number,
                    simId = sim?.id,
                    simLabel = sim?.label ?: noSim,
                    brief = brief,
                )
            }
        },
    )
    // Spacing before the footer note that closes the form.
    Spacer(Modifier.height(8.dp))
    FooterNote(stringResource(R.string.calls_task_one_off))
    // The chosen value is null for the preferred SIM, "default" for the platform default, or a SIM
    // id. It is written straight to draft.simOverride, and the dialog closes.
    if (showSims) {
        CallTaskSimDialog(
            options = state.simOptions,
            preferred = config.defaultOutgoingSimId,
            selectedOverride = draft.simOverride,
            onChoose = {
                draft.simOverride = it
                showSims = false
            },
            onDismiss = { showSims = false },
        )
    }
    // Rechecked on every recomposition against the current SIM list. If the submission's SIM
    // disappears, or simId is null, any() is false and dialing is blocked.
    review?.let { request ->
        val canConfirm = ready && canDial && state.simOptions.any { it.id == request.simId }
        CallTaskReviewDialog(
            submission = request,
            canDial = canConfirm,
            onDismiss = { review = null },
            onDial = { locked ->
                if (canConfirm) {
                    // Clearing review closes the dialog first. The canConfirm check inside onDial
                    // ignores a press that arrives after dialing stopped being allowed.
                    review = null
                    if (locked) onConfirmLocked(request) else onConfirm(request)
                }
            },
        )
    }
}

/** A capped free-text field. The length shown against the cap is the trimmed
 *  length passed in by the caller. */
@Composable
private fun CallTaskLongField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    editable: Boolean,
    length: Int,
    max: Int,
    tag: String,
) {
    // Uses the trimmed length from the caller, so trailing whitespace that pushes the raw text
    // past the cap raises no error.
    val over = length > max
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp).testTag(tag),
        enabled = editable,
        label = { Text(label) },
        isError = over,
        supportingText = if (over) {{ Text(stringResource(R.string.calls_task_limit, length, max)) }} else null,
        maxLines = 5,
        minLines = 2,
    )
}

/** Chooses which SIM this one call uses; the saved preferred SIM is left unchanged. */
@Composable
private fun CallTaskSimDialog(
    options: List<CallSim>,
    preferred: String?,
    selectedOverride: String?,
    onChoose: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // preferredOption is null if the saved id is no longer offered. singleOrNull gives defaultSim
    // only when exactly one option is flagged default; zero or several give null.
    val preferredOption = options.firstOrNull { it.id == preferred }
    val defaultSim = options.singleOrNull { it.isDefault }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.calls_task_pick_sim)) }
        },
        title = { Text(stringResource(R.string.calls_sim)) },
        text = {
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // Choosing this row passes null, which clears any override and goes back to the
                // preferred SIM.
                if (preferredOption != null) {
                    RadioRow(
                        label = stringResource(R.string.calls_sim_preferred, preferredOption.label),
                        selected = selectedOverride == null,
                        onClick = { onChoose(null) },
                        enabled = true,
                    )
                }
                // The platform-default row appears only when a unique default exists and there is
                // more than one SIM. Choosing it stores "default" rather than an id.
                val showDefaultOption = defaultSim != null && options.size > 1
                if (showDefaultOption) {
                    // "default" asks for the platform's default SIM for this call.
                    RadioRow(
                        label = stringResource(R.string.calls_default),
                        selected = selectedOverride == "default",
                        secondary = defaultSim!!.label,
                        enabled = true,
                        onClick = { onChoose("default") },
                    )
                }
                // Each SIM row is selected when the override equals its id, and every row is
                // enabled.
                options.forEach { sim ->
                    RadioRow(
                        label = sim.label,
                        selected = selectedOverride == sim.id,
                        enabled = true,
                        onClick = { onChoose(sim.id) },
                    )
                }
                // With no SIMs, the list area shows only the pick-SIM prompt.
                if (options.isEmpty()) Text(stringResource(R.string.calls_task_pick_sim))
            }
        },
    )
}

/** Shows the submission for review before dialing. Dialing without the screen
 *  lock is selected by default. */
@Composable
private fun CallTaskReviewDialog(
    submission: CallTaskSubmission,
    canDial: Boolean,
    onDismiss: () -> Unit,
    onDial: (lockScreen: Boolean) -> Unit,
) {
    // Kept with remember inside the dialog, so it restarts at false each time the dialog enters
    // composition.
    var lockScreen by remember { mutableStateOf(false) }
    AlertDialog(
        modifier = Modifier.testTag("call-task-review-dialog"),
        onDismissRequest = onDismiss,
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("call-task-review-cancel")) {
                Text(stringResource(R.string.cancel))
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onDial(lockScreen) },
                enabled = canDial,
                modifier = Modifier.testTag(if (lockScreen) "call-dial-locked" else "call-dial"),
            ) {
                // The confirm label follows the chosen mode, using the matching note text.
                Text(
                    stringResource(
                        if (lockScreen) R.string.calls_task_dial_locked_note
                        else R.string.calls_task_confirm_note,
                    ),
                )
            }
        },
        title = { Text(stringResource(R.string.calls_task_review)) },
        text = {
            Column(
                Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The number is wrapped in Unicode left-to-right isolate marks so it keeps its
                // digit order inside right-to-left text.
                TaskReviewField(stringResource(R.string.calls_number), "\u2066${submission.number}\u2069")
                TaskReviewField(stringResource(R.string.calls_sim), submission.simLabel)
                TaskReviewField(stringResource(R.string.calls_task_goal), submission.brief.goal)
                // Questions are numbered from 1, one per line: ["a", "b"] shows as "1. a" and "2.
                // b".
                if (submission.brief.questions.isNotEmpty()) {
                    TaskReviewField(
                        stringResource(R.string.calls_task_questions),
                        submission.brief.questions.mapIndexed { index, q -> "${index + 1}. $q" }.joinToString("\n"),
                    )
                }
                // Blank context or constraints are left out of the review rather than shown empty.
                if (submission.brief.context.isNotBlank()) TaskReviewField(stringResource(R.string.calls_task_context), submission.brief.context)
                if (submission.brief.constraints.isNotBlank()) TaskReviewField(stringResource(R.string.calls_task_constraints), submission.brief.constraints)
                // The mode choice appears only when dialing is allowed. Otherwise the blocked note
                // below explains why.
                if (canDial) {
                    // The whole row is one selectable radio target. The RadioButton's onClick is
                    // null so the row alone handles taps and accessibility.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("call-mode-now")
                            .selectable(selected = !lockScreen, onClick = { lockScreen = false }, role = Role.RadioButton),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RadioButton(selected = !lockScreen, onClick = null)
                        Text(stringResource(R.string.calls_task_dial_now))
                    }
                    // Same pattern as the row above, selecting the locked mode.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("call-mode-lock")
                            .selectable(selected = lockScreen, onClick = { lockScreen = true }, role = Role.RadioButton),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RadioButton(selected = lockScreen, onClick = null)
                        Text(stringResource(R.string.calls_task_dial_locked))
                    }
                }
                // The blocked note takes priority over the mode notes, so it shows whatever
                // lockScreen holds.
                Text(
                    stringResource(
                        when {
                            !canDial -> R.string.calls_task_review_blocked
                            lockScreen -> R.string.calls_task_dial_locked_note
                            else -> R.string.calls_task_confirm_note
                        },
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MikaTheme.colors.ink3,
                )
            }
        },
    )
}

/**
 * Shows a read-only label and value pair in the review dialog.
 */
@Composable
private fun TaskReviewField(label: String, value: String) {
    // The muted small label sits above the value with a 2dp gap.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MikaTheme.colors.ink3)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
