/*
 * Draws the trailing controls of one recommended-task row: a delete button and a drag handle
 * showing a menu icon. All drag, delete and reorder state lives in MutableState holders owned by
 * the caller and shared across rows, so this function only reads and writes them. The handle
 * records its window position and passes the holders to detectTaskDrag, which runs the
 * gesture. Tapping delete only marks the task in deleting; deleteRecommendedTask, given the same
 * holders, clears it after a successful delete.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSize
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.RecommendedTaskRowContent(
    task: RecommendedTask,
    moving: Boolean,
    ids: List<String>,
    scroll: ScrollState,
    scope: CoroutineScope,
    store: RecommendedTaskStore,
    savingOrder: MutableState<Boolean>,
    draggedId: MutableState<String?>,
    deleteError: MutableState<RecommendedTaskError?>,
    deleting: MutableState<RecommendedTask?>,
    handleTop: MutableState<Float>,
    dragDistance: MutableState<Float>,
    startScroll: MutableState<Int>,
    pointerY: MutableState<Float>,
    previewOrder: MutableState<List<String>?>,
    reorderError: MutableState<RecommendedTaskError?>,
    heights: SnapshotStateMap<String, Int>,
    colors: MikaColors,
) {
    // Delete is ignored while an order is being saved or any row is being dragged, so a removal
    // cannot interleave with a reorder.
    DeleteTaskButton(
        onClick = {
            if (!savingOrder.value && draggedId.value == null) {
                // An earlier failure is cleared first so it is not shown against the newly chosen
                // task.
                deleteError.value = null
                deleting.value = task
            }
        },
    )
    Box(
        modifier = Modifier
            .size(MikaSize.iconButton)
            .onGloballyPositioned { coordinates ->
                // Track the handle position only for the moving row or while nothing is dragged.
                val activeId = draggedId.value
                // Every row gets layout callbacks during a drag, and letting other rows write here
                // would overwrite the dragged handle's position.
                if (moving || activeId == null) {
                    handleTop.value = coordinates.boundsInWindow().top
                }
            }
            .testTag("recommendations-drag-" + task.id)
            .pointerInput(task.id, ids, savingOrder.value) {
                // The pointerInput keys restart this handler when the task, id list or saving flag
                // changes, cancelling any gesture in progress so it never acts on a stale order.
                detectTaskDrag(
                    task = task,
                    columnState = scroll,
                    automaticIds = ids,
                    savingOrder = savingOrder,
                    draggedId = draggedId,
                    dragOffset = dragDistance,
                    autoScrollOffset = startScroll,
                    contentTopOffset = handleTop,
                    pointerOffsetInContentY = pointerY,
                    reorderedIds = previewOrder,
                    dragError = reorderError,
                    scope = scope,
                    taskStore = store,
                    rowHeights = heights,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = MikaIcons.menu,
            contentDescription = stringResource(R.string.recommendations_drag),
            modifier = Modifier.size(MikaSize.icon),
            tint = colors.ink3,
        )
    }
}
