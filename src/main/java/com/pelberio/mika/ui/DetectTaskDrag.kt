/*
 * Turns drag gestures on one task row into a live reorder preview and then a saved order. The drag
 * state holders are passed in by the caller, so each callback first checks that draggedId names
 * this row's task. Drag start seeds the preview with automaticIds and records the scroll position
 * and the pointer's position in content coordinates. Each drag event adds to the vertical offset
 * and calls updatePreview. Drag end passes the preview to saveOrder, while cancel clears it
 * without saving.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope

import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore

import kotlinx.coroutines.CoroutineScope

// Drag handling for reordering a task row; only the row being dragged reacts to the gesture.
@Suppress("NestedBlockDepth", "LongParameterList")
internal suspend fun PointerInputScope.detectTaskDrag(
    task: RecommendedTask,
    columnState: ScrollState,
    automaticIds: List<String>,
    savingOrder: MutableState<Boolean>,
    draggedId: MutableState<String?>,
    dragOffset: MutableState<Float>,
    autoScrollOffset: MutableState<Int>,
    contentTopOffset: MutableState<Float>,
    pointerOffsetInContentY: MutableState<Float>,
    reorderedIds: MutableState<List<String>?>,
    dragError: MutableState<RecommendedTaskError?>,
    scope: CoroutineScope,
    taskStore: RecommendedTaskStore,
    rowHeights: SnapshotStateMap<String, Int>,
) = detectDragGestures(
    onDragStart = { pointerOffset ->
            if (!savingOrder.value) {
                // A drag only starts when no order save is in progress, so a new reorder cannot
                // begin over a pending one.
                draggedId.value = task.id
                dragOffset.value = 0f
                autoScrollOffset.value = columnState.value
                // Converts the pointer y into content coordinates by adding the row's top offset,
                // for example a top of 300 plus a touch at 20 gives 320.
                pointerOffsetInContentY.value = contentTopOffset.value + pointerOffset.y
                reorderedIds.value = automaticIds
                dragError.value = null
            }
        },
    onDragEnd = {
            if (draggedId.value == task.id) {
                // Uses automaticIds when no preview exists, so the current order is still saved.
                saveOrder(
                    scope = scope,
                    savingOrder = savingOrder,
                    error = dragError,
                    idsToSave = reorderedIds.value ?: automaticIds,
                    reorderedIds = reorderedIds,
                    draggedId = draggedId,
                    taskStore = taskStore,
                )
            }
        },
    onDragCancel = {
            if (draggedId.value == task.id) {
                draggedId.value = null
                reorderedIds.value = null
            }
        },
    onDrag = { change, dragAmount ->
            if (draggedId.value == task.id) {
                // Consumed so other pointer handlers do not also act on this movement.
                change.consume()
                // Adds up the movement since drag start, for example moves of 10 and -4 give 6.
                dragOffset.value += dragAmount.y
                pointerOffsetInContentY.value = contentTopOffset.value + change.position.y
                updatePreview(
                    baseIds = automaticIds,
                    rowHeights = rowHeights,
                    columnState = columnState,
                    draggedId = draggedId,
                    dragOffset = dragOffset,
                    autoScrollOffset = autoScrollOffset,
                    reorderedIds = reorderedIds,
                )
            }
        },
)
