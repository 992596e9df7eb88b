/*
 * The two steps of reordering recommended tasks that the drag handlers and the move actions share:
 * updatePreview recomputes the preview order while a row is dragged, from the measured row
 * heights, the drag distance and the scroll since the drag began; saveOrder shows the dropped
 * order, ends the drag and writes the order to the store after a short pause, then clears the
 * preview and reports any error.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Moves the dragged id to the slot its centre has reached and writes the new preview only when
 * that slot changed. A row missing from [rowHeights] counts as 0 px high.
 */
@Suppress("LongParameterList")
internal fun updatePreview(
    baseIds: List<String>,
    rowHeights: Map<String, Int>,
    columnState: ScrollState,
    draggedId: MutableState<String?>,
    dragOffset: MutableState<Float>,
    autoScrollOffset: MutableState<Int>,
    reorderedIds: MutableState<List<String>?>,
) {
    val id = draggedId.value ?: return
    val original = baseIds.indexOf(id)
    if (original < 0) return
    // The dragged row's centre in the stored layout, moved by the drag and the scroll since.
    val center = baseIds.take(original).sumOf { rowHeights[it] ?: 0 } + (rowHeights[id] ?: 0) / 2f +
        dragOffset.value + columnState.value - autoScrollOffset.value
    val source = reorderedIds.value ?: baseIds
    var top = 0f
    val target = source.indexOfFirst { task ->
        val height = rowHeights[task] ?: 0
        (task != id && center < top + height / 2f).also { top += height }
    }.let { if (it < 0) source.lastIndex else if (it > source.indexOf(id)) it - 1 else it }
    val current = source.indexOf(id)
    if (current < 0 || target == current) return
    reorderedIds.value = source.toMutableList().also { it.add(target, it.removeAt(current)) }
}

/** Saves [idsToSave]; the preview holds that order until the store has answered. */
@Suppress("LongParameterList")
internal fun saveOrder(
    scope: CoroutineScope,
    savingOrder: MutableState<Boolean>,
    error: MutableState<RecommendedTaskError?>,
    reorderedIds: MutableState<List<String>?>,
    draggedId: MutableState<String?>,
    taskStore: RecommendedTaskStore,
    idsToSave: List<String>,
) {
    savingOrder.value = true
    error.value = null
    reorderedIds.value = idsToSave
    draggedId.value = null
    scope.launch {
        delay(180)
        error.value = withContext(Dispatchers.IO) { taskStore.reorder(idsToSave) }
        reorderedIds.value = null
        savingOrder.value = false
    }
}
