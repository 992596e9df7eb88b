/*
 * Shows and edits the user's recommended tasks, which come from a RecommendedTaskStore whose task
 * list and unreadable flag are collected as Compose state. The main screen holds all dialog and
 * drag state, then opens the add/edit, delete and reset dialogs from that state. Each dialog runs
 * its store call in a remembered coroutine scope and keeps the dialog open to show a
 * RecommendedTaskError when the call returns one. Drag reordering keeps a draft order computed by
 * updateTaskPreview from measured row heights and scroll offset, while saveTaskOrder writes the
 * final order after a short delay.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.R
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

@Composable
fun RecommendedTasksScreen(store: RecommendedTaskStore, onBack: () -> Unit) {
    // Keyed on store, so ensureLoaded runs once per store instance and not on every recomposition;
    // the lambda supplies the seed tasks from ChatCopy.recommendationSeeds().
    remember(store) { store.ensureLoaded { ChatCopy.recommendationSeeds() } }
    val tasksState = store.tasks.collectAsState()
    val tasks by tasksState
    val unreadable by store.unreadable.collectAsState()
    val scope = rememberCoroutineScope()
    val editingState = remember { mutableStateOf<RecommendedTask?>(null) }
    var editing by editingState
    val deletingState = remember { mutableStateOf<RecommendedTask?>(null) }
    var deleting by deletingState
    val deleteErrorState = remember { mutableStateOf<RecommendedTaskError?>(null) }
    var deleteError by deleteErrorState
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    var resetting by remember { mutableStateOf(false) }
    var resetError by remember { mutableStateOf(false) }
    val pageScrollState = rememberScrollState()
    val density = LocalDensity.current.density
    // Row heights in pixels keyed by task id; updateTaskPreview treats a missing entry as height
    // 0.
    val rowHeights = remember { mutableStateMapOf<String, Int>() }
    // Window bounds of the scaffold, refreshed by onGloballyPositioned; the auto-scroll loop
    // compares dragPointer against its top and bottom.
    var viewport by remember { mutableStateOf(Rect.Zero) }
    val dragPointerState = remember { mutableStateOf(0f) }
    var dragPointer by dragPointerState
    val draggedIdState = remember { mutableStateOf<String?>(null) }
    var draggedId by draggedIdState
    val draftDistanceState = remember { mutableStateOf(0f) }
    var draftDistance by draftDistanceState
    val draftStartScrollState = remember { mutableStateOf(0) }
    var draftStartScroll by draftStartScrollState
    // Null means no preview is active; otherwise it is the reordered id list that
    // updateTaskPreview builds on.
    val draftOrderState = remember { mutableStateOf<List<String>?>(null) }
    var draftOrder by draftOrderState
    val reorderErrorState = remember { mutableStateOf<RecommendedTaskError?>(null) }
    var reorderError by reorderErrorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Ids in stored order, the baseline from which updateTaskPreview measures the dragged row's
    // original position.
    val taskIds = tasks.map(RecommendedTask::id)

    // Auto-scrolls the page while a row is dragged near the top or bottom edge.
    LaunchedEffect(draggedId) {
        // draggedId is read through its state delegate on every pass, so the loop ends soon after
        // it becomes null; a new dragged id also restarts the effect.
        while (draggedId != null) {
            // With density 2, the edge zone is 144 px and each step scrolls 24 px.
            val edge = 72f * density
            val delta = when {
                dragPointer < viewport.top + edge -> -12f * density
                dragPointer > viewport.bottom - edge -> 12f * density
                else -> 0f
            }
            if (delta != 0f) {
                // ScrollState.scrollTo keeps the value within 0..maxValue, so at either end the
                // real scroll can be less than delta; the preview below reads the actual value
                // afterwards.
                pageScrollState.scrollTo((pageScrollState.value + delta).toInt())
                // Scrolling moves content under a still pointer, so the draft order is recomputed
                // with the new scroll offset even without pointer movement.
                updateTaskPreview(
                    taskIds,
                    rowHeights,
                    pageScrollState.value,
                    draggedId,
                    draftDistance,
                    draftStartScroll,
                    draftOrder,
                ) {
                    draftOrder = it
                }
            }
            // About one frame at 60 Hz between auto-scroll steps.
            delay(16)
        }
    }

    PageScaffold(
        title = stringResource(R.string.recommendations_title),
        onBack = onBack,
        scroll = pageScrollState,
        modifier = Modifier.onGloballyPositioned { viewport = it.boundsInWindow() },
    ) {
        // When the stored tasks can't be read, the list is replaced by the reset option, plus a
        // save-failed note if the last reset returned an error.
        if (unreadable) {
            FooterNote(stringResource(R.string.recommendations_unreadable), color = MikaTheme.colors.bad)
            if (resetError) {
                FooterNote(stringResource(R.string.recommendations_save_failed), color = MikaTheme.colors.bad)
            }
            MikaButton(
                stringResource(R.string.recommendations_reset),
                { resetting = true },
                Modifier.padding(top = 4.dp),
                ButtonKind.Secondary,
                ButtonSize.Medium,
            )
        } else {
            // The rows edit, delete, add and drag through the screen's own state.
            val colors = MikaTheme.colors
            GroupCard {
                RecommendedTasksGroupCardContent(
                    tasksState, taskIds, pageScrollState, colors, scope, store, draftOrderState, rowHeights,
                    draggedIdState, draftDistanceState, draftStartScrollState, savingState, reorderErrorState,
                    editingState, deleteErrorState, deletingState, dragPointerState, addingState,
                )(this)
            }
            // Same limit of 50 as the TooMany message in recommendationError.
            if (tasks.size >= 50) {
                FooterNote(stringResource(R.string.recommendations_too_many, 50))
            }
            reorderError?.let { error ->
                FooterNote(recommendationError(error), color = MikaTheme.colors.bad)
            }
            if (tasks.size > 1) {
                FooterNote(stringResource(R.string.recommendations_drag_hint))
            }
            FooterNote(stringResource(R.string.recommendations_footer))
        }
    }

    // A null editing passes initial = null, which makes the dialog an add dialog; both flags are
    // cleared together on dismiss.
    if (adding || editing != null) {
        RecommendedTaskDialog(
            store = store,
            initial = editing,
            onDismiss = {
                adding = false
                editing = null
            },
        )
    }
    deleting?.let { task ->
        MikaDialog(
            onDismiss = { deleting = null },
            title = { Text(stringResource(R.string.recommendations_delete)) },
            text = {
                Column {
                    Text(stringResource(R.string.recommendations_delete_body))
                    deleteError?.let { error ->
                        Text(
                            recommendationError(error),
                            Modifier.padding(top = 8.dp),
                            color = MikaTheme.colors.bad,
                        )
                    }
                }
            },
            confirm = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // On success the dialog closes; on failure it stays open and shows the
                            // error under the body text.
                            val error = withContext(Dispatchers.IO) { store.delete(task) }
                            if (error == null) deleting = null else deleteError = error
                        }
                    },
                    modifier = Modifier.testTag("recommendations-delete"),
                ) {
                    Text(stringResource(R.string.recommendations_delete))
                }
            },
            dismiss = {
                TextButton(onClick = { deleting = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
    // The reset dialog closes at once, and resetError becomes true only when store.reset() returns
    // a non-null error.
    if (resetting) {
        MikaDialog(
            onDismiss = { resetting = false },
            title = { Text(stringResource(R.string.recommendations_reset)) },
            text = { Text(stringResource(R.string.recommendations_unreadable)) },
            confirm = {
                TextButton(
                    onClick = {
                        resetting = false
                        scope.launch { resetError = store.reset() != null }
                    },
                    modifier = Modifier.testTag("recommendations-reset"),
                ) { Text(stringResource(R.string.recommendations_reset)) }
            },
            dismiss = {
                TextButton(onClick = { resetting = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Computes where the dragged row would land and passes a new order to update only when its index
 * changes. Example: ids [a, b, c], all 100 px, dragging b by 120 px with no scroll gives start 100
 * + 50 + 120 = 270. Walking the midpoints 50 and 250, skipping b's own, finds none below start, so
 * target is 2 and update receives [a, c, b].
 */
private fun updateTaskPreview(
    ids: List<String>,
    heights: Map<String, Int>,
    scroll: Int,
    draggedId: String?,
    distance: Float,
    startScroll: Int,
    current: List<String>?,
    update: (List<String>) -> Unit,
) {
    // Nothing to compute without a dragged row, or when its id is no longer in the list.
    val id = draggedId ?: return
    val original = ids.indexOf(id)
    if (original < 0) return
    // The dragged row's center in the original layout, shifted by the drag distance and by any
    // scroll since the drag began.
    val start = ids.take(original).sumOf { heights[it] ?: 0 } +
        (heights[id] ?: 0) / 2f +
        distance +
        scroll -
        startScroll
    val source = current ?: ids
    var top = 0f
    // The dragged row's own midpoint is skipped; the row goes just before the first other row whose
    // midpoint lies below start, and if there is none, the row goes last.
    val target = source.indexOfFirst { task ->
        val height = heights[task] ?: 0
        (task != id && start < top + height / 2f).also { top += height }
    }.let { if (it < 0) source.lastIndex else if (it > source.indexOf(id)) it - 1 else it }
    val currentIndex = source.indexOf(id)
    // Skipping an unchanged index avoids pushing an identical order into state.
    if (currentIndex < 0 || target == currentIndex) return
    update(source.toMutableList().also { it.add(target, it.removeAt(currentIndex)) })
}

/**
 * Sets the saving, error, preview and dragged values at once, then writes the order in a
 * coroutine. The preview is set to order first so the dropped arrangement stays visible until the
 * store call returns, when the preview is cleared and the stored list is shown again.
 */
private fun CoroutineScope.saveTaskOrder(
    store: RecommendedTaskStore,
    order: List<String>,
    saving: (Boolean) -> Unit,
    error: (RecommendedTaskError?) -> Unit,
    preview: (List<String>?) -> Unit,
    dragged: (String?) -> Unit,
) {
    saving(true)
    error(null)
    preview(order)
    // Passing null to dragged ends the drag that the auto-scroll loop watches.
    dragged(null)
    launch {
        // The store write starts only after 180 ms, with the preview order still shown.
        delay(180)
        val result = withContext(Dispatchers.IO) { store.reorder(order) }
        // A null result clears any earlier error.
        error(result)
        preview(null)
        saving(false)
    }
}

/**
 * A round tap target with Role.Button; the icon's content description reuses the delete string so
 * accessibility services announce the action.
 */
@Composable
internal fun DeleteTaskButton(onClick: () -> Unit) {
    val description = stringResource(R.string.recommendations_delete)
    Box(
        modifier = Modifier
            .size(MikaSize.iconButton)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            MikaIcons.trash,
            contentDescription = description,
            modifier = Modifier.size(MikaSize.icon),
            tint = MikaTheme.colors.ink3,
        )
    }
}

@Composable
private fun RecommendedTaskDialog(
    store: RecommendedTaskStore,
    initial: RecommendedTask?,
    onDismiss: () -> Unit,
) {
    // The remember is unkeyed, so initial only seeds the fields when the dialog enters
    // composition.
    var title by remember { mutableStateOf(initial?.title.orEmpty()) }
    var prompt by remember { mutableStateOf(initial?.prompt.orEmpty()) }
    var error by remember { mutableStateOf<RecommendedTaskError?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    MikaDialog(
        onDismiss = { if (!saving) onDismiss() },
        title = {
            Text(
                stringResource(
                    if (initial == null) R.string.recommendations_add else R.string.recommendations_edit,
                ),
            )
        },
        text = {
            Column {
                OutlinedTextField(
                    title,
                    {
                        // Editing either field clears the last validation error.
                        title = it
                        error = null
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.recommendations_field_title)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    prompt,
                    {
                        prompt = it
                        error = null
                    },
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !saving,
                    label = { Text(stringResource(R.string.recommendations_field_prompt)) },
                    minLines = 4,
                    maxLines = 8,
                )
                error?.let { Text(recommendationError(it), Modifier.padding(top = 8.dp), color = MikaTheme.colors.bad) }
            }
        },
        confirm = {
            TextButton(
                onClick = {
                    if (!saving) {
                        // Snapshot the fields so later edits don't change what gets saved.
                        val titleToSave = title
                        val promptToSave = prompt
                        // Set before launching so the button, fields and dismiss paths are all
                        // blocked until the store replies.
                        saving = true
                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                store.save(initial, titleToSave, promptToSave)
                            }
                            saving = false
                            // On success the dialog closes; otherwise saving is reset so the user
                            // can correct the fields named by the error.
                            if (result == null) onDismiss() else error = result
                        }
                    }
                },
                modifier = Modifier.testTag("recommendations-save"),
                enabled = !saving,
            ) { Text(stringResource(R.string.save)) }
        },
        dismiss = { TextButton(onClick = { if (!saving) onDismiss() }) { Text(stringResource(R.string.cancel)) } },
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    )
}

@Composable
private fun recommendationError(error: RecommendedTaskError): String = when (error) {
    RecommendedTaskError.BlankTitle -> stringResource(R.string.recommendations_title_required)
    RecommendedTaskError.BlankPrompt -> stringResource(R.string.recommendations_prompt_required)
    RecommendedTaskError.TooLong -> stringResource(R.string.recommendations_too_long)
    RecommendedTaskError.TooMany -> stringResource(R.string.recommendations_too_many, 50)
    RecommendedTaskError.SaveFailed -> stringResource(R.string.recommendations_save_failed)
    RecommendedTaskError.Unreadable -> stringResource(R.string.recommendations_unreadable)
}

/**
 * Builds a one-line preview of a prompt of at most 60 code points.
 */
internal fun promptPreview(prompt: String): String {
    // Runs of whitespace, including newlines, collapse to a single space before trimming.
    val text = prompt.replace(Regex("\\s+"), " ").trim()
    val maxCharacters = 60
    // Counting code points keeps surrogate pairs whole, so a 61-code-point text becomes its first
    // 60 code points plus an ellipsis.
    if (text.codePointCount(0, text.length) <= maxCharacters) return text
    val end = text.offsetByCodePoints(0, maxCharacters)
    return text.substring(0, end) + "…"
}
