/*
 * Renders the call history with a text search, status filter chips, a list collapsed to three
 * rows, and confirmation dialogs for deleting one record or clearing all of them. The caller owns
 * the records and the suspend callbacks; this section keeps only UI state and shows each
 * callback's outcome as a polite live-region note. The list of matches is recomputed from the
 * history, filter, query and direction labels, then rendered as CallHistoryItem rows. Every change
 * goes through the local change helper, which sets a shared busy flag that disables the clear,
 * confirm and row actions until the launched action ends.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallDirection
import com.pelberio.mika.calls.CallRecord
import com.pelberio.mika.calls.CallTaskBrief
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.semantics.stateDescription
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.calls.CallTranscriptLine

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallHistorySection(
    history: List<CallRecord>,
    historyWriteFailed: Boolean,
    onMark: suspend (String, Boolean) -> CallActionResult,
    onDelete: suspend (String) -> CallActionResult,
    onClear: suspend () -> CallActionResult,
    onReuseTask: ((String, CallTaskBrief) -> Unit)? = null,
) {
    // Filter, query, row expansion and the dialog targets use rememberSaveable, so they survive
    // configuration changes and saved-state restore, while busy and feedback below use plain
    // remember and start over when the composition is recreated.
    var filter by rememberSaveable { mutableStateOf(HistoryFilter.ALL) }
    var query by rememberSaveable { mutableStateOf("") }
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Holds at most one record id, so expanding a row collapses any other row.
    var expanded by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds an id rather than a record so the dialog below reads the current record; if that id is
    // no longer in history, no dialog is shown.
    var pendingDelete by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingClear by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<CallActionResult?>(null) }
    val scope = rememberCoroutineScope()
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the coroutine that change launches.
    val failedMessage = stringResource(R.string.calls_action_failed)
    val clearFailed = stringResource(R.string.calls_history_clear_failed)
    val clearedText = stringResource(R.string.calls_history_cleared)
    val deletedText = stringResource(R.string.calls_history_deleted)
    val doneText = stringResource(R.string.calls_history_done)
    val openText = stringResource(R.string.calls_history_open)
    // These labels are both search targets and keys of the filtering remember below, so a label
    // change reruns the filter.
    val inboundLabel = directionLabel(CallDirection.INCOMING)
    val outboundLabel = directionLabel(CallDirection.OUTGOING)

    // Runs a history action in the background and reports its outcome as feedback.
    fun change(
        success: String,
        failureMessage: String = failedMessage,
        action: suspend () -> CallActionResult,
    ) {
        if (busy) return
        busy = true
        // The coroutine belongs to the composition scope, so it is cancelled if this section
        // leaves composition; the cancellation is rethrown below rather than being shown as a
        // failure.
        scope.launch {
            feedback = try {
                val result = action()
                // The callback's own message is dropped, and only its ok flag picks between the
                // caller's success text and failure text.
                if (result.ok) CallActionResult(ok = true, message = success)
                else CallActionResult(ok = false, message = failureMessage)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CallActionResult(ok = false, message = failureMessage)
            }
            busy = false
        }
    }

    val visible = remember(
        history,
        filter,
        query,
        inboundLabel,
        outboundLabel,
    ) {
        // Surrounding spaces are ignored, so a query of "  " counts as empty and matches every
        // record of the chosen status.
        val normalizedQuery = query.trim()
        // A query made only of phone characters also matches numbers by their digits.
        val phoneFilter = normalizedQuery.filter(Char::isDigit).takeIf {
            it.isNotEmpty() &&
                normalizedQuery.all { character -> character.isDigit() || character in "+ ().-" }
        }
        // A record is kept when its status fits the filter and either the query is empty or any
        // one field matches: the raw number, its digits, the direction label, the result, any
        // transcript line, or any text of the task.
        history.filter { record ->
            val matchesStatus = when (filter) {
                HistoryFilter.ALL -> true
                HistoryFilter.OPEN -> !record.handled
                HistoryFilter.DONE -> record.handled
            }
            // Every direction other than INCOMING is searched under the outgoing label.
            val direction = if (record.direction == CallDirection.INCOMING) {
                inboundLabel
            } else {
                outboundLabel
            }
            matchesStatus && (normalizedQuery.isEmpty() || record.number.orEmpty()
                .contains(normalizedQuery, ignoreCase = true) ||
                phoneFilter?.let { desired ->
                    record.number.orEmpty().filter(Char::isDigit).contains(desired)
                } == true ||
                direction.contains(normalizedQuery, ignoreCase = true) ||
                record.result.contains(normalizedQuery, ignoreCase = true) ||
                record.transcript.any { line ->
                    line.text.contains(normalizedQuery, ignoreCase = true)
                } || record.task?.let { task ->
                    listOf(task.goal, task.context, task.constraints)
                        .plus(task.questions)
                        .any { text -> text.contains(normalizedQuery, ignoreCase = true) }
                } == true)
        }
    }
    GroupLabel(stringResource(R.string.calls_tab_history))
    // The write-failure note is shown even when history is empty.
    if (historyWriteFailed) {
        FooterNote(
            stringResource(R.string.calls_history_write_failed),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The last outcome stays on screen until the next action replaces it.
    feedback?.let { result ->
        FooterNote(
            result.message,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = if (result.ok) MikaTheme.colors.ink3 else MaterialTheme.colorScheme.error,
        )
    }
    // The clear button also appears when history is empty but a write failed, so the user can
    // still ask for a clear.
    if (history.isNotEmpty() || historyWriteFailed) {
        TextButton(
            onClick = { pendingClear = true },
            Modifier.fillMaxWidth().testTag("call-history-clear"),
            enabled = !busy,
        ) { Text(stringResource(R.string.calls_history_clear)) }
    }

    // The empty state replaces the search field and chips, so they appear only once there is at
    // least one record.
    if (history.isEmpty()) {
        GroupCard {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(AppIcon.PhoneCall, null, tint = MikaTheme.colors.accent)
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.calls_empty),
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        stringResource(R.string.calls_history_empty_help),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MikaTheme.colors.ink2,
                    )
                }
            }
        }
    } else {
        OutlinedTextField(
            query,
            {
                // Editing the query collapses the list back to three rows, as choosing a filter
                // does below.
                query = it
                showAll = false
            },
            Modifier.fillMaxWidth().testTag("call-history-search"),
            label = { Text(stringResource(R.string.calls_history_search)) },
            leadingIcon = { Icon(AppIcon.Search, null) },
            singleLine = true,
        )
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The test tag uses the enum name lowercased with Locale.ROOT, so it stays the same in
            // every device locale.
            HistoryFilter.entries.forEach { selectable ->
                FilterChip(
                    filter == selectable,
                    {
                        filter = selectable
                        showAll = false
                    },
                    { Text(stringResource(selectable.labelRes)) },
                    Modifier.testTag("call-history-filter-${selectable.name.lowercase(Locale.ROOT)}"),
                )
            }
        }
        // This card means the filters matched nothing, which differs from the empty-history card
        // above.
        if (visible.isEmpty()) {
            GroupCard {
                Row(
                    Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(AppIcon.Search, null, tint = MikaTheme.colors.accent)
                    Column {
                        Text(
                            stringResource(R.string.calls_history_no_match),
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Text(
                            stringResource(R.string.calls_history_no_match_help),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MikaTheme.colors.ink2,
                        )
                    }
                }
            }
        } else GroupCard {
            // With five matches and showAll false, only the first three rows are drawn and the
            // toggle below shows the rest.
            val rows = if (showAll) visible else visible.take(3)
            // key(record.id) ties each row's composition to its record, so state follows the
            // record when filtering moves it to a new index.
            rows.forEachIndexed { index, record ->
                key(record.id) {
                    // onMark flips the handled state the row was drawn with and picks the done or
                    // open text from the new state. onReuse stays null unless the record has a
                    // number and a task and the caller passed onReuseTask.
                    val isExpanded = expanded == record.id
                    CallHistoryItem(
                        record = record,
                        expanded = isExpanded,
                        first = index == 0,
                        busy = busy,
                        onExpand = { expanded = if (expanded == record.id) null else record.id },
                        onMark = {
                            val next = !record.handled
                            change(if (next) doneText else openText) { onMark(record.id, next) }
                        },
                        onDelete = { pendingDelete = record.id },
                        onReuse = record.number?.let { number ->
                            record.task?.let { task ->
                                onReuseTask?.let { reuse ->
                                    { reuse(number, task) }
                                }
                            }
                        },
                    )
                }
            }
            // The toggle is shown only when more than three records match, and its text names the
            // action it will take.
            if (visible.size > 3) {
                TextButton(
                    { showAll = !showAll },
                    Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (showAll) stringResource(R.string.calls_history_show_recent)
                        else stringResource(R.string.calls_history_show_all),
                    )
                }
            }
        }
    }

    // Confirming closes the dialog before launching the clear, and a failure shows the
    // clear-specific text instead of the default.
    if (pendingClear) {
        AlertDialog(
            onDismissRequest = { pendingClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingClear = false
                        change(clearedText, clearFailed) { onClear() }
                    },
                    Modifier.testTag("call-history-clear-confirm"),
                    enabled = !busy,
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton({ pendingClear = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.calls_history_clear_title)) },
            text = { Text(stringResource(R.string.calls_history_clear_confirm)) },
        )
    }
    // The record is looked up again on each composition, so the dialog shows current data and
    // disappears if the record leaves history.
    val record = history.firstOrNull { it.id == pendingDelete }
    if (record != null) {
        // Confirming clears pendingDelete first, so the dialog is gone while the delete runs; the
        // id is captured from the record found above.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        change(deletedText) { onDelete(record.id) }
                    },
                    Modifier.testTag("call-history-delete-confirm"),
                    enabled = !busy,
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton({ pendingDelete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.calls_history_delete_title)) },
            text = {
                val context = LocalContext.current
                val locale = context.resources.configuration.locales[0]
                val dateFormat = remember(locale) {
                    // The date and time are formatted in the short style of the first locale in
                    // the configuration, and the formatter is rebuilt only when that locale
                    // changes.
                    DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                        locale,
                    )
                }
                val dateText = remember(record.startedAtMs, dateFormat) {
                    // startedAtMs is read as epoch milliseconds, and the text is recomputed only
                    // when the time or the formatter changes.
                    dateFormat.format(Date(record.startedAtMs))
                }
                val title = record.number?.let { "\u2066$it\u2069" }
                    ?: stringResource(R.string.calls_unknown_number)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The number in the title is wrapped in the Unicode isolate marks U+2066 and
                    // U+2069, so its digits and symbols keep left-to-right order when joined with
                    // right-to-left text and the date.
                    Text("$title · $dateText", style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.calls_history_delete_confirm))
                }
            },
        )
    }
}

/*
 * Keeps the call-history section's UI state in Compose MutableState cells and runs history changes
 * through one busy-guarded coroutine launcher. Each helper only gets or sets the value of the cell
 * passed to it, so callers own the cells and pass them in. change sets the busy flag and clears
 * feedback before it launches. When the action ends, it writes a result to the feedback cell and
 * clears busy. The guard only allows one change at a time if every call passes the same busy cell.
 */

private fun readFilter(filterDelegate: MutableState<HistoryFilter>): HistoryFilter {
    return filterDelegate.value
}

private fun writeFilter(filterDelegate: MutableState<HistoryFilter>, filter: HistoryFilter) {
    filterDelegate.value = filter
}

private fun readQuery(queryDelegate: MutableState<String>): String {
    return queryDelegate.value
}

private fun writeQuery(queryDelegate: MutableState<String>, s: String) {
    queryDelegate.value = s
}

/**
 * Unlike the other helpers, this reader is internal, so code elsewhere in the module can read the
 * show-all flag.
 */
internal fun readShowAll(showAllDelegate: MutableState<Boolean>): Boolean {
    return showAllDelegate.value
}

private fun writeShowAll(showAllDelegate: MutableState<Boolean>, z: Boolean) {
    showAllDelegate.value = z
}

private fun readExpanded(expandedDelegate: MutableState<String?>): String? {
    return expandedDelegate.value
}

private fun writeExpanded(expandedDelegate: MutableState<String?>, s: String?) {
    expandedDelegate.value = s
}

private fun readPendingDelete(pendingDeleteDelegate: MutableState<String?>): String? {
    return pendingDeleteDelegate.value
}

private fun writePendingDelete(pendingDeleteDelegate: MutableState<String?>, s: String?) {
    pendingDeleteDelegate.value = s
}

private fun readPendingClear(pendingClearDelegate: MutableState<Boolean>): Boolean {
    return pendingClearDelegate.value
}

private fun writePendingClear(pendingClearDelegate: MutableState<Boolean>, z: Boolean) {
    pendingClearDelegate.value = z
}

private fun readBusy(busyDelegate: MutableState<Boolean>): Boolean {
    return busyDelegate.value
}

private fun writeBusy(busyDelegate: MutableState<Boolean>, z: Boolean) {
    busyDelegate.value = z
}

private fun readFeedback(feedbackDelegate: MutableState<CallActionResult?>): CallActionResult? {
    return feedbackDelegate.value
}

private fun writeFeedback(feedbackDelegate: MutableState<CallActionResult?>, result: CallActionResult?) {
    feedbackDelegate.value = result
}

/**
 * Start a history mutation coroutine unless one is already running.
 * CancellationException is rethrown; any other failure shows [errorMessage]
 * or, when that is absent, [failure]. An ok result shows [success]; a non-ok
 * result shows [errorMessage] if given, otherwise the result rides through.
 * The busy flag is cleared when the coroutine ends.
 */
private fun change(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    feedbackDelegate: MutableState<CallActionResult?>,
    failure: String,
    success: String,
    errorMessage: String? = null,
    action: suspend () -> CallActionResult,
) {
    // A second call while an action is still running returns at once and drops its action.
    if (readBusy(busyDelegate)) return
    writeBusy(busyDelegate, true)
    // Clearing feedback first keeps the last outcome from being shown while the new action runs.
    writeFeedback(feedbackDelegate, null)
    scope.launch {
        try {
            val result = action()
            // For example, an ok result with success "Deleted" becomes ok with "Deleted". A non-ok
            // result with no errorMessage keeps its own message.
            val next = if (result.ok) {
                CallActionResult(ok = true, message = success)
            } else {
                if (errorMessage != null) CallActionResult(ok = false, message = errorMessage) else result
            }
            writeFeedback(feedbackDelegate, next)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first.
            // Otherwise a cancelled scope would be reported as a failed change.
            throw e
        } catch (e: Exception) {
            writeFeedback(feedbackDelegate, CallActionResult(ok = false, message = errorMessage ?: failure))
        } finally {
            // This runs on cancellation too, so busy never stays set and blocks every later
            // change.
            writeBusy(busyDelegate, false)
        }
    }
}

/*
 * Renders one saved call record as a list row that opens into a detail panel when the caller's
 * expanded flag is true. The record, the expanded flag and the busy flag all come from the caller,
 * and every action goes back out through callbacks, so the composable owns only two local toggles:
 * one for the task brief and one for the transcript. Dates are formatted once for each locale and
 * timestamp and reused across recompositions. The diagnostics copy is the only action handled
 * here, by writing to the system clipboard.
 */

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

/*
 * Renders one call transcript entry as a small muted speaker label stacked above the spoken text,
 * with the label chosen from the entry's role.
 */

// Assistant lines are labelled with the app name, all others as the caller.
@Composable
fun CallTranscriptText(line: CallTranscriptLine) {
    Column {
        // The role must equal "assistant" exactly, so any other value, including a differently
        // cased one, gets the caller label.
        Text(
            text = if (line.role == "assistant") stringResource(R.string.app_name) else stringResource(R.string.calls_caller),
            style = MaterialTheme.typography.labelMedium,
            color = MikaTheme.colors.ink3
        )
        // No colour is set here, so the spoken text takes the theme's default content colour
        // rather than the label's muted ink.
        Text(
            text = line.text,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
