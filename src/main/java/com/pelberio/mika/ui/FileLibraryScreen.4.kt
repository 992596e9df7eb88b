/*
 * Private helpers drive a file library screen's selection and file actions by reading and writing
 * Compose state holders passed in by the caller. A shared working flag gates every action. Each
 * helper returns early while it is true, and the launched coroutines set it before a share or
 * batch call and clear it afterwards. Batch add and batch share keep only the rows whose keys are
 * selected and publish progress as done/total pairs. Outcomes land in the error, batch-result or
 * share-result states, and chooseTarget resolves a conversation before handing off to addSelected.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shares a single row's handle. On success the error state is cleared to null, and on failure it
 * holds file_library_error.
 */
private fun shareOne(
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    context: Context,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow,
) {
    // Returns without launching while another file operation holds the working flag.
    if (workingDelegate.value) return
    scope.launch {
        workingDelegate.value = true
        val ok = LibraryFileActions.share(context, item.handle)
        errorDelegate.value = if (ok) null else R.string.file_library_error
        workingDelegate.value = false
    }
}

/**
 * Starts selection mode with the pressed row's key as the only selection, replacing any earlier
 * list. Nothing happens while a file operation is running.
 */
private fun enterSelection(
    workingDelegate: MutableState<Boolean>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    item: LibraryRow,
) {
    if (workingDelegate.value) return
    selectingDelegate.value = true
    selectedListDelegate.value = listOf(item.key)
}

/**
 * Copy the selected files into [targetId] as one batch. Only after every file is accepted does
 * selection clear; otherwise the result is stated. Blocked while a file op is already running.
 */
private fun addSelected(
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    selected: Set<String>,
    addBatch: suspend (
        Context,
        ChatViewModel,
        String,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryBatchOutcome,
    context: Context,
    vm: ChatViewModel,
    onAdded: (String) -> Boolean,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    errorDelegate: MutableState<Int?>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    savedElsewhereDelegate: MutableState<Boolean>,
    batchResultDelegate: MutableState<LibraryBatchResult?>,
    targetId: String,
) {
    if (workingDelegate.value) return
    // If none of the selected keys match a row in allRows, the function returns before launching,
    // so neither the working state nor the progress state changes.
    val items = allRows.filter { it.key in selected }
    if (items.isEmpty()) return
    scope.launch {
        workingDelegate.value = true
        // Marks this run as an add rather than a share, so the share flag stays false.
        shareWorkingDelegate.value = false
        // Starts at zero of all selected files; the callback updates it as files land.
        progressDelegate.value = Pair(0, items.size)
        val result = addBatch(
            context,
            vm,
            targetId,
            items.map { it.handle },
        ) { done, total -> progressDelegate.value = Pair(done, total) }
        // Working is cleared before the outcome is checked, so even the unavailable early return
        // releases the gate.
        workingDelegate.value = false
        if (result.unavailable) {
            // The chosen conversation is no longer available: stay in selection mode and say so.
            errorDelegate.value = R.string.file_library_target_unavailable
            return@launch
        }
        // Selection ends only on a clean batch. For example, with 3 selected and 3 accepted, 0
        // failed and 0 over the limit, selection exits. With 2 accepted and 1 over the limit, the
        // batch result is stored instead.
        if (result.failed.isEmpty() && result.overLimit == 0 && result.accepted > 0) {
            exitSelection(selectingDelegate, selectedListDelegate)
            // A false return from onAdded sets savedElsewhere to true, while a true return leaves
            // it unchanged.
            if (!onAdded(targetId)) savedElsewhereDelegate.value = true
        } else {
            // Some files failed, some were over the limit, or nothing was accepted. State it for
            // this target and leave the selection intact.
            batchResultDelegate.value = LibraryBatchResult(result, targetId)
        }
    }
}

/**
 * Send the selected files to other apps as one share. Blocked while a file op is already running.
 */
private fun shareSelected(
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    selected: Set<String>,
    shareBatch: suspend (
        Context,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryShareOutcome,
    context: Context,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    shareResultDelegate: MutableState<LibraryShareOutcome?>,
) {
    if (workingDelegate.value) return
    val items = allRows.filter { it.key in selected }
    if (items.isEmpty()) return
    scope.launch {
        workingDelegate.value = true
        // Unlike addSelected, the share flag is true for the whole run and is cleared together
        // with working at the end.
        shareWorkingDelegate.value = true
        progressDelegate.value = Pair(0, items.size)
        val result = shareBatch(context, items.map { it.handle }) { done, total ->
            progressDelegate.value = Pair(done, total)
        }
        workingDelegate.value = false
        shareWorkingDelegate.value = false
        // Only report when some files could not be shared.
        if (result.failed.isNotEmpty()) {
            // A share with no failures leaves any earlier share result untouched.
            shareResultDelegate.value = result
        }
    }
}

/**
 * Add the selection to a conversation. From the drawer it first asks which conversation via a
 * picker; otherwise the host conversation is the target, or the view model's library target if
 * there is none.
 */
private fun chooseTarget(
    fromDrawer: Boolean,
    initialConversation: String?,
    vm: ChatViewModel,
    workingDelegate: MutableState<Boolean>,
    choosingBatchDelegate: MutableState<Boolean>,
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    selected: Set<String>,
    addBatch: suspend (
        Context,
        ChatViewModel,
        String,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryBatchOutcome,
    context: Context,
    onAdded: (String) -> Boolean,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    errorDelegate: MutableState<Int?>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    savedElsewhereDelegate: MutableState<Boolean>,
    batchResultDelegate: MutableState<LibraryBatchResult?>,
) {
    if (workingDelegate.value) return
    when {
        // From the drawer, this call only raises the picker flag and starts no add.
        fromDrawer -> choosingBatchDelegate.value = true
        // initialConversation takes precedence, and vm.libraryTargetConversation() is consulted
        // only when it is null. addSelected checks the working flag again before launching.
        initialConversation != null ->
            addSelected(allRows, scope, workingDelegate, selected, addBatch, context, vm, onAdded, shareWorkingDelegate, progressDelegate, errorDelegate, selectingDelegate, selectedListDelegate, savedElsewhereDelegate, batchResultDelegate, initialConversation)
        else ->
            addSelected(allRows, scope, workingDelegate, selected, addBatch, context, vm, onAdded, shareWorkingDelegate, progressDelegate, errorDelegate, selectingDelegate, selectedListDelegate, savedElsewhereDelegate, batchResultDelegate, vm.libraryTargetConversation())
    }
}

/**
 * Leaves selection mode and empties the key list. Within this code, it is reached only after a
 * batch where every file was accepted with no failures or over-limit files.
 */
private fun exitSelection(
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
) {
    selectingDelegate.value = false
    selectedListDelegate.value = emptyList()
}
