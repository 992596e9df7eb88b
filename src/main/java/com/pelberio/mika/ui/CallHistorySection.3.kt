/*
 * Renders one saved call record as a list row that opens into a detail panel when the caller's
 * expanded flag is true. The record, the expanded flag and the busy flag all come from the caller,
 * and every action goes back out through callbacks, so the composable owns only two local toggles:
 * one for the task brief and one for the transcript. Dates are formatted once for each locale and
 * timestamp and reused across recompositions. The diagnostics copy is the only action handled
 * here, by writing to the system clipboard.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallRecord
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.text.DateFormat
import java.util.Date

// Expandable row for one call record: its time range, task brief, transcript, diagnostics copy
// and the mark, delete and reuse actions.
@Composable
private fun CallHistoryItem(
    record: CallRecord,
    expanded: Boolean,
    first: Boolean,
    busy: Boolean,
    onExpand: () -> Unit,
    onMark: () -> Unit,
    onDelete: () -> Unit,
    onReuse: (() -> Unit)?
) {
    // Keyed on record.id, so a slot that shows a different record starts collapsed again.
    // rememberSaveable also keeps the value across configuration changes.
    var taskExpanded by rememberSaveable(record.id) { mutableStateOf(false) }
    // Controls whether the transcript is visible. It is keyed the same way as taskExpanded, so the
    // two toggles are independent of each other and of the outer expanded flag.
    var details by rememberSaveable(record.id) { mutableStateOf(false) }
    val context = LocalContext.current
    // Uses the first configured locale, so the date order and the 12- or 24-hour clock follow the
    // user's primary language.
    val locale = context.resources.configuration.locales[0]
    // The formatter is rebuilt only when the locale changes. SHORT style is used for both the date
    // and the time parts.
    val format = remember(locale) { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale) }
    // Date takes epoch milliseconds. The formatted text is cached until the timestamp or the
    // formatter changes; end below works the same way.
    val start = remember(record.startedAtMs, format) { format.format(Date(record.startedAtMs)) }
    val end = remember(record.endedAtMs, format) { format.format(Date(record.endedAtMs)) }
    val direction = directionLabel(record.direction)
    // The handled flag picks the status word, which is later joined with record.result in the
    // row's value.
    val status = stringResource(if (record.handled) R.string.calls_history_done else R.string.calls_history_open)
    // Left-to-right isolate keeps the number readable inside right-to-left text.
    val number = record.number?.let { "\u2066$it\u2069" } ?: stringResource(R.string.calls_unknown_number)
    // Becomes the accessibility state description. An expanded row announces the collapse label
    // and a collapsed row announces the transcript label.
    val expandLabel = stringResource(if (expanded) R.string.calls_collapse else R.string.calls_transcript)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { stateDescription = expandLabel }
    ) {
        // With a task, the goal becomes the title and the number moves into the subtitle, for
        // example "number · direction · start". Without a task, the title is the number and the
        // subtitle is just "direction · start".
        ListRow(
            icon = MikaIcons.clock,
            title = record.task?.goal ?: number,
            subtitle = (record.task?.let { "$number · " }.orEmpty()) + "$direction · $start",
            first = first,
            value = "$status · ${record.result}",
            trailing = { CallExpandIcon(expanded) },
            onClick = onExpand
        )
        // Only the caller decides whether the panel is open. Collapsing it leaves taskExpanded and
        // details as they were, so reopening the row restores the same inner state.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                HorizontalDivider()
                // Shows both formatted ends of the call through a format string that takes start
                // and end as its two arguments.
                Text(
                    text = stringResource(R.string.calls_history_period, start, end),
                    color = MikaTheme.colors.ink3,
                    style = MaterialTheme.typography.bodySmall
                )
                // The whole brief section, including the note that the result is unconfirmed and
                // the reuse button, appears only when the record carries a task.
                record.task?.let { task ->
                    Text(
                        text = stringResource(R.string.calls_record_result_unconfirmed),
                        color = MikaTheme.colors.ink3,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = { taskExpanded = !taskExpanded },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("call-record-task-toggle")
                    ) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(text = stringResource(R.string.calls_record_brief))
                            CallExpandIcon(taskExpanded)
                        }
                    }
                    if (taskExpanded) {
                        // SelectionContainer lets the user select and copy the brief text, which
                        // plain Text does not allow by default.
                        SelectionContainer {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(text = stringResource(R.string.calls_record_goal), style = MaterialTheme.typography.labelLarge)
                                Text(text = task.goal)
                                if (task.questions.isNotEmpty()) {
                                    Text(text = stringResource(R.string.calls_record_questions), style = MaterialTheme.typography.labelLarge)
                                    // The list shown is numbered from 1, so the questions ["a",
                                    // "b"] display as "1. a" and "2. b".
                                    task.questions.forEachIndexed { index, question -> Text(text = "${index + 1}. $question") }
                                }
                                // isNotBlank hides context that is empty or whitespace only. The
                                // constraints block below follows the same rule.
                                if (task.context.isNotBlank()) {
                                    Text(text = stringResource(R.string.calls_record_context), style = MaterialTheme.typography.labelLarge)
                                    Text(text = task.context)
                                }
                                if (task.constraints.isNotBlank()) {
                                    Text(text = stringResource(R.string.calls_record_constraints), style = MaterialTheme.typography.labelLarge)
                                    Text(text = task.constraints)
                                }
                            }
                        }
                    }
                    // The reuse button needs both a task and a non-null onReuse from the caller.
                    // Passing null hides the button even when the record has a task.
                    onReuse?.let { reuse ->
                        OutlinedButton(
                            onClick = reuse,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("call-record-reuse")
                        ) { Text(stringResource(R.string.calls_record_reuse)) }
                    }
                }
                // The transcript toggle is shown whether or not the record has a task.
                TextButton(
                    onClick = { details = !details },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("call-record-transcript-toggle")
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(text = stringResource(R.string.calls_original_transcript))
                        CallExpandIcon(details)
                    }
                }
                if (details) {
                    // An empty transcript shows a muted placeholder instead of an empty selectable
                    // column.
                    if (record.transcript.isEmpty()) {
                        Text(
                            text = stringResource(R.string.calls_no_transcript),
                            color = MikaTheme.colors.ink3,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        SelectionContainer {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each transcript entry is drawn by CallTranscriptText inside one
                                // shared SelectionContainer, so a selection can span several
                                // entries.
                                record.transcript.forEach { CallTranscriptText(it) }
                            }
                        }
                    }
                }
                // The copy button appears only when an audio report exists. Both strings are read
                // here because stringResource is composable and cannot be called inside the click
                // lambda.
                record.audioReport?.let { report ->
                    val copyLabel = stringResource(R.string.diagnostics_copy)
                    val copiedMessage = stringResource(R.string.diagnostics_copied)
                    TextButton(
                        onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            if (clipboard != null) {
                                // The button's label doubles as the clip description, and the
                                // clip's text is report.supportSummary(). If the clipboard service
                                // is null, nothing is copied and no toast is shown.
                                clipboard.setPrimaryClip(ClipData.newPlainText(copyLabel, report.supportSummary()))
                                Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.testTag("call-record-diagnostics-copy")
                    ) { Text(copyLabel) }
                }
                // Each of the two actions gets weight 1f, so they split the row's width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // While busy is true, both the mark and delete buttons are disabled, so taps
                    // cannot reach onMark or onDelete during an operation.
                    TextButton(
                        onClick = onMark,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("call-history-mark"),
                        enabled = !busy
                    ) {
                        // The label follows the current state: a handled record offers reopen, and
                        // an open record offers mark done.
                        Text(stringResource(if (record.handled) R.string.calls_history_reopen else R.string.calls_history_mark_done))
                    }
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("call-history-delete"),
                        enabled = !busy
                    ) {
                        val deleteLabel = stringResource(R.string.calls_history_delete)
                        // The delete text uses the error color to flag a destructive action, and
                        // switches to the muted ink3 color while busy so it matches the disabled
                        // button.
                        Text(
                            text = deleteLabel,
                            color = if (busy) MikaTheme.colors.ink3 else MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}
