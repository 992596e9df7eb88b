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
        // The coroutine belongs to the composition scope, so it is cancelled if this section
        // leaves composition; the cancellation is rethrown below rather than being shown as a
        // failure.
        scope.launch {
            busy = true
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
                        isFirst = index == 0,
                        busy = busy,
                        onToggle = { expanded = if (expanded == record.id) null else record.id },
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
