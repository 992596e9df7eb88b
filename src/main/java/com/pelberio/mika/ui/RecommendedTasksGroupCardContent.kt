/*
 * Renders the body of a recommended-tasks card as rows that can be reordered by dragging their
 * handle or by accessibility move actions, followed by an add row. The caller owns all of the
 * state, passed in as State objects, so this class only reads and writes it during composition and
 * gesture callbacks. Each row writes its measured height into the shared heights map. A drag
 * updates the drag distance and a preview order computed from those heights, and every row is then
 * shifted visually from its stored slot to its preview slot. When a drag ends or a move action
 * fires, the new order goes to saveOrder, and editing, adding and starting another reorder are
 * ignored while an order is saving or a row is being dragged.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.pelberio.mika.R
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

import kotlinx.coroutines.CoroutineScope

/**
 * ids is the stored order that offsets and index-based moves are computed against, and the code
 * treats ids[index] as the id of tasks[index]; heights maps task id to measured pixel height and
 * is filled by the rows themselves.
 */
internal class RecommendedTasksGroupCardContent(
    private val tasksDelegate: State<List<RecommendedTask>>,
    private val ids: List<String>,
    private val scroll: ScrollState,
    private val colors: MikaColors,
    private val scope: CoroutineScope,
    private val store: RecommendedTaskStore,
    private val previewOrderDelegate: MutableState<List<String>?>,
    private val heights: SnapshotStateMap<String, Int>,
    private val draggedIdDelegate: MutableState<String?>,
    private val dragDistanceDelegate: MutableState<Float>,
    private val startScrollDelegate: MutableState<Int>,
    private val savingOrderDelegate: MutableState<Boolean>,
    private val reorderErrorDelegate: MutableState<RecommendedTaskError?>,
    private val editingDelegate: MutableState<RecommendedTask?>,
    private val deleteErrorDelegate: MutableState<RecommendedTaskError?>,
    private val deletingDelegate: MutableState<RecommendedTask?>,
    private val pointerYDelegate: MutableState<Float>,
    private val addingDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        // The task list is read once per composition, so the empty check and the rows below see
        // the same list.
        val tasks = tasksDelegate.value
        // An empty list shows one placeholder row instead of task rows, and the add row below is
        // still shown.
        if (tasks.isEmpty()) {
            ListRow(
                MikaIcons.message,
                stringResource(R.string.recommendations_empty),
                stringResource(R.string.recommendations_empty_sub),
                true,
            )
        } else {
            // Keying by task id keeps each row's remembered state, such as handleTop and its
            // animation, attached to the task rather than to its position when the list changes.
            tasks.forEachIndexed { index, task ->
                key(task.id) {
                    // Holds the drag handle's y position in root coordinates, refreshed on every
                    // layout, and seeds the pointer position when a drag starts.
                    val handleTop = remember { mutableStateOf(0f) }
                    // With no preview, the current order is the stored one, so targetIndex equals
                    // index and the row's offset is zero.
                    val currentOrder = previewOrderDelegate.value ?: ids
                    // A task missing from the order gets -1 from indexOf, which is clamped to the
                    // top slot.
                    val targetIndex = currentOrder.indexOf(task.id).coerceAtLeast(0)
                    val preview = promptPreview(task.prompt)
                    // Rows stay in their stored order and are shifted visually to their preview position.
                    val value = ids.take(index).sumOf { id -> heights[id] ?: 0 }
                    // Preview top of this row. For example, with heights A=100, B=60, C=80, stored
                    // [A,B,C] and preview [B,C,A], row A gets 0 and 140 and so shifts down 140,
                    // while row B gets 100 and 0 and so shifts up 100.
                    val value2 = currentOrder.take(targetIndex).sumOf { heights[it] ?: 0 }
                    val draggingThis = draggedIdDelegate.value == task.id
                    // The dragged row follows the finger: drag distance plus the change in scroll
                    // since the drag began, so scrolling while holding keeps it under the pointer.
                    // Dragging 50 px while scroll goes from 200 to 230 gives 80.
                    val value3 = if (draggingThis) {
                        (dragDistanceDelegate.value + scroll.value) - startScrollDelegate.value
                    } else {
                        (value2 - value).toFloat()
                    }
                    // Zero duration lets the dragged row track the pointer without lag, while the
                    // other rows ease into their new slots over 180 ms.
                    val durationMillis = if (draggingThis) 0 else 180
                    val animatedOffset by
                        animateFloatAsState(
                            targetValue = value3,
                            animationSpec = tween(durationMillis = durationMillis),
                            label = "recommendation position",
                        )
                    // The labels are resolved here because stringResource is composable and cannot
                    // be called inside the semantics block.
                    val moveUpLabel = stringResource(R.string.recommendations_move_up)
                    val moveDownLabel = stringResource(R.string.recommendations_move_down)
                    val animateModifier =
                        Modifier
                            .fillMaxWidth()
                            .zIndex(
                                zIndex = if (draggingThis) 1f else 0f,
                            ).graphicsLayer {
                                this.translationY = animatedOffset
                                this.shadowElevation =
                                    if (draggingThis) 8.dp.toPx() else 0f
                            }.background(colors.surface)
                            .onSizeChanged { heights[task.id] = it.height }
                            .semantics {
                                val actions =
                                    buildList {
                                        // The first row gets no move-up action and the last row
                                        // gets no move-down action.
                                        if (index > 0) {
                                            add(
                                                CustomAccessibilityAction(
                                                    moveUpLabel,
                                                ) {
                                                    // While an order is saving or a row is being
                                                    // dragged, the action does nothing.
                                                    if (!savingOrderDelegate.value &&
                                                        draggedIdDelegate.value == null
                                                    ) {
                                                        saveOrder(
                                                            scope,
                                                            savingOrderDelegate,
                                                            reorderErrorDelegate,
                                                            previewOrderDelegate,
                                                            draggedIdDelegate,
                                                            store,
                                                            ids.toMutableList().apply {
                                                                // Moves the item one slot earlier, swapping it with
                                                                // its predecessor: [A,B,C] at index 2 becomes
                                                                // [A,C,B].
                                                                add(index - 1, removeAt(index))
                                                            },
                                                        )
                                                    }
                                                    // Returns true, reporting the action as handled,
                                                    // even when it was ignored.
                                                    true
                                                },
                                            )
                                        }
                                        if (index < ids.lastIndex) {
                                            add(
                                                CustomAccessibilityAction(
                                                    moveDownLabel,
                                                ) {
                                                    if (!savingOrderDelegate.value &&
                                                        draggedIdDelegate.value == null
                                                    ) {
                                                        saveOrder(
                                                            scope,
                                                            savingOrderDelegate,
                                                            reorderErrorDelegate,
                                                            previewOrderDelegate,
                                                            draggedIdDelegate,
                                                            store,
                                                            ids.toMutableList().apply {
                                                                // Moves the item one slot later: [A,B,C] at index 0
                                                                // becomes [B,A,C].
                                                                add(index + 1, removeAt(index))
                                                            },
                                                        )
                                                    }
                                                    true
                                                },
                                            )
                                        }
                                    }
                                this.customActions = actions
                            }
                    Box(modifier = animateModifier) {
                        // The subtitle is the prompt preview only when it differs from the title.
                        // The fourth argument is true for whichever row holds the top slot of the
                        // current preview order, so it can change during a drag.
                        ListRow(
                            MikaIcons.message,
                            task.title,
                            if (preview != task.title) preview else null,
                            targetIndex == 0,
                            onClick = {
                                if (!savingOrderDelegate.value && draggedIdDelegate.value == null) {
                                    // A tap opens the task for editing, but only when no save or
                                    // drag is in progress.
                                    editingDelegate.value = task
                                }
                            },
                        ) {
                            RecommendedTaskRowContent(
                                task, draggingThis, ids, scroll, scope, store, savingOrderDelegate, draggedIdDelegate,
                                deleteErrorDelegate, deletingDelegate, handleTop, dragDistanceDelegate, startScrollDelegate,
                                pointerYDelegate, previewOrderDelegate, reorderErrorDelegate, heights, colors,
                            )
                        }
                    }
                }
            }
        }
        // The list is read again here because the add row depends only on the task count.
        val recommendations = tasksDelegate.value
        // The add row is hidden once there are 50 or more tasks.
        if (recommendations.size < 50) {
            ListRow(
                MikaIcons.plus,
                stringResource(R.string.recommendations_add),
                null,
                false,
                onClick = {
                    if (!savingOrderDelegate.value && draggedIdDelegate.value == null) {
                        // Only sets the adding flag, and only when no save or drag is in progress.
                        addingDelegate.value = true
                    }
                },
            )
        }
    }
}
