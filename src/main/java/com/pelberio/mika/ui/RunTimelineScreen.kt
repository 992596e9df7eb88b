/*
 * The page of one run: its goal, a summary card (outcome, verdict, steps, model calls, tokens
 * against the budget, memories used, and more facts behind a toggle), the memories used when
 * expanded, and the steps in order, each with its actions and tag chips. While the run is live
 * the record is read again every second.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay

@Composable
fun RunTimelineScreen(viewModel: RunTimelineViewModel, back: () -> Unit) {
    val timeline by viewModel.timeline.collectAsState()
    // The effect is keyed on viewModel, so giving the screen a different view model cancels the
    // loop and starts a new one for that model.
    LaunchedEffect(viewModel) {
        // A finished run is read once; a live one until it ends, and once more after that.
        while (true) {
            // running is read before load, not after. If the run ends during the one-second wait,
            // the next pass reads false but still calls load, and that pass is the final read
            // after the end.
            val live = viewModel.running
            viewModel.load()
            if (!live) break
            // A live run is reloaded about once per second, for as long as the effect stays
            // active.
            delay(1000)
        }
    }
    // The toggle is kept with remember, so it survives recomposition but starts collapsed again
    // whenever the screen re-enters composition.
    val more = remember { mutableStateOf(false) }
    PageScaffold(title = stringResource(R.string.dev_run_log), onBack = back) {
        // timeline is a delegated property, so it is copied to a local to allow the null checks
        // and smart casts below. A null value means nothing has loaded yet, while a loaded value
        // with a null header means there is no record.
        val loaded = timeline
        val header = loaded?.header
        when {
            loaded == null -> EmptyNote(stringResource(R.string.loading))
            header == null -> EmptyNote(NO_RECORD)
            else -> {
                // A blank goal is left out rather than drawn as an empty padded line.
                if (header.goal.isNotBlank()) {
                    Text(
                        header.goal,
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        color = MikaTheme.colors.ink,
                        style = MikaType.bodyStrong,
                    )
                }
                TimelineSummary(header, more)
                // The memories card needs both conditions: the toggle must be on and the list must
                // be non-empty. An empty list draws nothing even when the toggle is expanded.
                if (more.value && header.usedMemory.isNotEmpty()) {
                    GroupLabel(MEMORY_USED)
                    GroupCard {
                        header.usedMemory.forEachIndexed { i, text -> ListRow(null, text, first = i == 0) }
                    }
                }
                GroupLabel(STEPS)
                // The steps label is always shown, and an empty list gets a note instead of an
                // empty card.
                if (loaded.steps.isEmpty()) {
                    EmptyNote(NO_STEPS)
                } else {
                    GroupCard {
                        // A hairline goes before every step except the first, so lines appear only
                        // between rows.
                        loaded.steps.forEachIndexed { i, s ->
                            if (i > 0) Hairline(start = 16.dp)
                            TimelineRow(s)
                        }
                    }
                }
            }
        }
    }
}

/** The summary card; the toggle row shows or hides the detail rows. */
@Composable
private fun TimelineSummary(h: TimelineHeader, more: MutableState<Boolean>) {
    GroupCard {
        // Only the outcome row is marked first. Each row's trailing content is drawn by a helper
        // object through with(...) { Content() }.
        ListRow(null, OUTCOME, first = true) { with(HeaderOutcomeRow(h)) { Content() } }
        // The verdict row appears only for a non-empty verdict, so it is the one summary row that
        // can be missing.
        if (h.verdict.isNotEmpty()) {
            ListRow(null, VERDICT) { with(HeaderVerdictRow(h)) { Content() } }
        }
        ListRow(null, STEPS) { RowValue(trPlural(R.plurals.chat_steps_n, h.stepsUsed, h.stepsUsed)) }
        ListRow(null, MODEL_CALLS) { with(HeaderModelCallsRow(h)) { Content() } }
        ListRow(null, TOKENS) {
            // budget is copied to a local so the null check can smart-cast it. Without a budget,
            // only the used token count is shown, through UsageCopy.tokens.
            val budget = h.tokenBudget
            if (budget != null) with(HeaderTokenBudgetRow(h, budget)) { Content() } else RowValue(UsageCopy.tokens(h.tokensUsed))
        }
        ListRow(null, MEMORY_USED) { with(HeaderUsedMemoryRow(h)) { Content() } }
        // Tapping flips the shared flag. That one flag controls both the detail rows below and the
        // memories card on the page.
        ListRow(null, DETAILS, onClick = { more.value = !more.value }) { with(HeaderMoreToggleRow(more)) { Content() } }
        if (more.value) {
            // Each details entry is destructured into a label and a value and gets its own row, in
            // the list's order.
            h.details.forEach { (label, value) ->
                ListRow(null, label) { with(HeaderDetailRow(value)) { Content() } }
            }
        }
    }
}

/** One step: its number and start offset, the actions taken, then the tag chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineRow(s: TimelineStep) {
    // Each step's number is drawn in the bad colour when the step failed, and in ink otherwise.
    val c = MikaTheme.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                stringResource(R.string.step_number, s.step),
                color = if (s.failed) c.bad else c.ink,
                style = MikaType.bodyStrong,
            )
            // The elapsed time is shown as a "+" offset, formatted by
            // RunTimelineViewModel.duration.
            Text("+" + RunTimelineViewModel.duration(s.elapsedMs), color = c.ink3, style = MikaType.caption)
        }
        s.lines.forEach { line ->
            Text(line, Modifier.padding(top = 2.dp), color = c.ink2, style = MikaType.caption)
        }
        // The tag FlowRow is added only when the step has tags, so steps without tags get no extra
        // top padding.
        if (s.tags.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                with(TimelineRowTagsRow(s)) { Content() }
            }
        }
    }
}

/**
 * These private labels are getters without backing fields, so each read calls tr again.
 */
private val NO_RECORD: String get() = tr(R.string.timeline_no_record)
private val NO_STEPS: String get() = tr(R.string.timeline_no_steps)
private val OUTCOME: String get() = tr(R.string.timeline_outcome)
private val VERDICT: String get() = tr(R.string.timeline_verdict)
private val STEPS: String get() = tr(R.string.timeline_steps)
private val MODEL_CALLS: String get() = tr(R.string.timeline_model_calls)
private val TOKENS: String get() = tr(R.string.timeline_tokens)
private val MEMORY_USED: String get() = tr(R.string.timeline_memory_used)
private val DETAILS: String get() = tr(R.string.timeline_details)
