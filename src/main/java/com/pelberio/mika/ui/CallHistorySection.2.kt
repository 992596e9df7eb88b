/*
 * Keeps the call-history section's UI state in Compose MutableState cells and runs history changes
 * through one busy-guarded coroutine launcher. Each helper only gets or sets the value of the cell
 * passed to it, so callers own the cells and pass them in. change sets the busy flag and clears
 * feedback before it launches. When the action ends, it writes a result to the feedback cell and
 * clears busy. The guard only allows one change at a time if every call passes the same busy cell.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.calls.CallActionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
