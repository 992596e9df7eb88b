/*
 * Holds the state accessors and action handlers for a file library screen. Each read/write pair
 * unwraps one Compose state holder, so the handlers can take holders as plain parameters and still
 * update what the screen observes. The handlers share a working flag: it blocks new actions while
 * a coroutine runs, and failures are reported by storing a string resource id in the error holder.
 * Adding a file either parks the row until a conversation is chosen or works out a destination and
 * starts the draft add. Preview and open-in-chat act directly on the row's handle or source.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads and writes go through intValue on the same MutableIntState, so any composable reading that
 * holder recomposes after a write.
 */
private fun readRevision(revisionDelegate: MutableIntState): Int = revisionDelegate.intValue
private fun writeRevision(revisionDelegate: MutableIntState, value: Int) {
    revisionDelegate.intValue = value
}
/**
 * Unlike the other accessors this one is internal, so other files in the module can unwrap the
 * drafts state as well.
 */
internal fun readDrafts(draftsDelegate: State<List<ConversationSummary>>): List<ConversationSummary> = draftsDelegate.value
private fun readLoaded(loadedDelegate: State<LibraryLoaded>): LibraryLoaded = loadedDelegate.value
private fun readQuery(queryDelegate: MutableState<String>): String = queryDelegate.value
private fun writeQuery(queryDelegate: MutableState<String>, s: String) {
    queryDelegate.value = s
}
private fun readConversation(conversationDelegate: MutableState<String>): String = conversationDelegate.value
private fun writeConversation(conversationDelegate: MutableState<String>, s: String) {
    conversationDelegate.value = s
}
private fun readSource(sourceDelegate: MutableIntState): Int = sourceDelegate.intValue
private fun writeSource(sourceDelegate: MutableIntState, value: Int) {
    sourceDelegate.intValue = value
}
private fun readConversationMenu(conversationMenuDelegate: MutableState<Boolean>): Boolean = conversationMenuDelegate.value
private fun writeConversationMenu(conversationMenuDelegate: MutableState<Boolean>, z: Boolean) {
    conversationMenuDelegate.value = z
}
private fun readSourceMenu(sourceMenuDelegate: MutableState<Boolean>): Boolean = sourceMenuDelegate.value
private fun writeSourceMenu(sourceMenuDelegate: MutableState<Boolean>, z: Boolean) {
    sourceMenuDelegate.value = z
}
private fun readChoosing(choosingDelegate: MutableState<LibraryRow?>): LibraryRow? = choosingDelegate.value
private fun writeChoosing(choosingDelegate: MutableState<LibraryRow?>, row: LibraryRow?) {
    choosingDelegate.value = row
}
private fun readActionsFor(actionsForDelegate: MutableState<LibraryRow?>): LibraryRow? = actionsForDelegate.value
private fun writeActionsFor(actionsForDelegate: MutableState<LibraryRow?>, row: LibraryRow?) {
    actionsForDelegate.value = row
}
/**
 * The nullable Boolean has three values, so null here is separate from false and must be checked
 * for on its own.
 */
private fun readActionsAvailable(actionsAvailableDelegate: MutableState<Boolean?>): Boolean? = actionsAvailableDelegate.value
private fun writeActionsAvailable(actionsAvailableDelegate: MutableState<Boolean?>, b: Boolean?) {
    actionsAvailableDelegate.value = b
}
private fun readChoosingBatch(choosingBatchDelegate: MutableState<Boolean>): Boolean = choosingBatchDelegate.value
private fun writeChoosingBatch(choosingBatchDelegate: MutableState<Boolean>, z: Boolean) {
    choosingBatchDelegate.value = z
}
private fun isWorking(workingDelegate: MutableState<Boolean>): Boolean = workingDelegate.value
private fun writeWorking(workingDelegate: MutableState<Boolean>, z: Boolean) {
    workingDelegate.value = z
}
private fun readShareWorking(shareWorkingDelegate: MutableState<Boolean>): Boolean = shareWorkingDelegate.value
private fun writeShareWorking(shareWorkingDelegate: MutableState<Boolean>, z: Boolean) {
    shareWorkingDelegate.value = z
}
private fun readProgress(progressDelegate: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = progressDelegate.value
private fun writeProgress(progressDelegate: MutableState<Pair<Int, Int>?>, pair: Pair<Int, Int>?) {
    progressDelegate.value = pair
}
/**
 * Holds a string resource id, as the handlers below write R.string values. Null means no error to
 * show.
 */
private fun readError(errorDelegate: MutableState<Int?>): Int? = errorDelegate.value
private fun writeError(errorDelegate: MutableState<Int?>, integer: Int?) {
    errorDelegate.value = integer
}
private fun readSavedElsewhere(savedElsewhereDelegate: MutableState<Boolean>): Boolean = savedElsewhereDelegate.value
private fun writeSavedElsewhere(savedElsewhereDelegate: MutableState<Boolean>, z: Boolean) {
    savedElsewhereDelegate.value = z
}
private fun isSelecting(selectingDelegate: MutableState<Boolean>): Boolean = selectingDelegate.value
private fun writeSelecting(selectingDelegate: MutableState<Boolean>, z: Boolean) {
    selectingDelegate.value = z
}
private fun readSelectedList(selectedListDelegate: MutableState<List<String>>): List<String> = selectedListDelegate.value
private fun writeSelectedList(selectedListDelegate: MutableState<List<String>>, list: List<String>) {
    selectedListDelegate.value = list
}
private fun readBatchResult(batchResultDelegate: MutableState<LibraryBatchResult>): LibraryBatchResult = batchResultDelegate.value
private fun writeBatchResult(batchResultDelegate: MutableState<LibraryBatchResult>, result: LibraryBatchResult) {
    batchResultDelegate.value = result
}
private fun readShareResult(shareResultDelegate: MutableState<LibraryShareOutcome?>): LibraryShareOutcome? = shareResultDelegate.value
private fun writeShareResult(shareResultDelegate: MutableState<LibraryShareOutcome?>, outcome: LibraryShareOutcome?) {
    shareResultDelegate.value = outcome
}

/**
 * The flag and the list are cleared together, so entering selection mode again always starts with
 * nothing selected.
 */
private fun exitSelection(
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>
) {
    writeSelecting(selectingDelegate, false)
    writeSelectedList(selectedListDelegate, emptyList())
}

// Back leaves selection mode first, unless work is running.
private fun handleBack(
    onBack: () -> Unit,
    selectingDelegate: MutableState<Boolean>,
    workingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>
) = if (isSelecting(selectingDelegate) && !isWorking(workingDelegate)) {
    // For example, with selecting true and working false the selection is dropped and onBack is
    // not called. With working true, onBack runs even in selection mode.
    exitSelection(selectingDelegate, selectedListDelegate)
} else {
    onBack()
}

/**
 * Does not check the working flag itself, so callers must guard against a second launch. The flag
 * is true only while LibraryFileActions.addToDraft runs.
 */
private fun addFileToDraft(scope: CoroutineScope, context: Context, vm: ChatViewModel, onAdded: (String) -> Boolean, workingDelegate: MutableState<Boolean>, savedElsewhereDelegate: MutableState<Boolean>, errorDelegate: MutableState<Int?>, item: LibraryRow, id: String) {
    scope.launch {
        writeWorking(workingDelegate, true)
        val result = LibraryFileActions.addToDraft(context, vm, id, item.handle)
        // Working is cleared before the result is handled, so onAdded and the error write run with
        // the screen already unblocked.
        writeWorking(workingDelegate, false)
        if (result == LibraryAttachmentResult.Added) {
            // The saved-elsewhere flag is the inverse of onAdded's answer. If onAdded returns
            // false, the flag becomes true. Any result other than Added sets the generic error
            // instead and leaves this flag as it was.
            writeSavedElsewhere(savedElsewhereDelegate, !onAdded(id))
        } else {
            writeError(errorDelegate, R.string.file_library_error)
        }
    }
}

// From the drawer, the row is kept until a conversation is chosen.
private fun addOne(
    fromDrawer: Boolean,
    initialConversation: String?,
    vm: ChatViewModel,
    workingDelegate: MutableState<Boolean>,
    choosingDelegate: MutableState<LibraryRow?>,
    scope: CoroutineScope,
    context: Context,
    onAdded: (String) -> Boolean,
    savedElsewhereDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    // Taps are ignored while any job marked as working runs, so two adds can never overlap.
    if (isWorking(workingDelegate)) return
    if (fromDrawer) {
        writeChoosing(choosingDelegate, item)
    } else {
        // An explicit initialConversation always wins. Without one, the view model's target is
        // used only when its current conversationId is null.
        val destination = initialConversation ?: run {
            if (vm.ui.value.conversationId != null) {
                writeError(errorDelegate, R.string.file_library_error)
                // Because run is inline, this return leaves addOne itself, so no coroutine is
                // launched and the error is the only effect.
                return
            }
            vm.libraryTargetConversation()
        }
        addFileToDraft(scope, context, vm, onAdded, workingDelegate, savedElsewhereDelegate, errorDelegate, item, destination)
    }
}

private fun previewFile(
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    context: Context,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    // Uses the same guard as addOne, so a preview cannot start while an add or another preview is
    // in flight.
    if (isWorking(workingDelegate)) return
    scope.launch {
        writeWorking(workingDelegate, true)
        val ok = LibraryFileActions.preview(context, item.handle)
        // A successful preview clears any earlier error. addFileToDraft never clears it.
        if (!ok) writeError(errorDelegate, R.string.file_library_error) else writeError(errorDelegate, null)
        // Here working is cleared only after the error is written, which is the reverse of the
        // order used in addFileToDraft.
        writeWorking(workingDelegate, false)
    }
}

/**
 * Runs synchronously and never sets the working flag. It only respects the flag when another job
 * holds it.
 */
private fun openInChat(
    onOpenSource: (String?, ChatTarget) -> Boolean,
    workingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    if (isWorking(workingDelegate)) return
    // The source's conversationId may be null and is passed on as it is. A false return shows the
    // open-failed string rather than the generic error, and success leaves any existing error in
    // place.
    if (!onOpenSource(item.source.conversationId, fileLibraryTarget(item.source, item.input))) {
        writeError(errorDelegate, R.string.file_library_open_failed)
    }
}
