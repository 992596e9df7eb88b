/*
 * Renders a personal task as a modal bottom sheet: a scrollable body with a status row, the title
 * and up to three text sections, then fixed action buttons wired to caller callbacks. Tone and
 * status text come from helper functions, and a section appears only when its text is not already
 * shown elsewhere.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaType

// Bottom sheet that presents a personal task with its status, title, sections and action buttons.
@Composable
private fun PersonalTaskSheet(
    task: PersonalTask,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onStop: () -> Unit,
    onReplay: (() -> Unit)?
) {
    val colors = MikaTheme.colors
    val tone = personalTaskTone(task)
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .padding(horizontal = MikaSpace.s20)
                .testTag("personal-task-detail")
        ) {
            // weight with fill = false lets this body shrink and scroll inside the 580.dp cap, so
            // long text cannot push the divider and buttons off the sheet.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = MikaSpace.s16),
                verticalArrangement = Arrangement.spacedBy(MikaSpace.s16)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val status = personalStatus(task)
                    // When the icon-only check holds, the status text goes into the icon and no
                    // label is drawn; otherwise the icon gets null and the next line shows the
                    // status as a label.
                    PersonalTaskIcon(tone, if (getIconOnlyStatus(task)) status else null)
                    if (!getIconOnlyStatus(task)) {
                        Text(text = personalStatus(task), color = tone.ink, style = MikaType.label)
                    }
                }
                Text(text = task.title, color = colors.ink, style = MikaType.largeTitle)
                // The goal section is skipped when blank or identical to the title already shown
                // above.
                if (task.goal.isNotBlank() && task.goal != task.title) {
                    PersonalTaskSection("任务目标", task.goal)
                }
                // Progress detail is hidden when it only repeats the goal or the result, so the
                // same text never appears twice.
                if (task.detail.isNotBlank() && task.detail != task.goal && task.detail != task.result) {
                    PersonalTaskSection("进展", task.detail)
                }
                // A null or blank result produces no section.
                task.result?.takeIf { it.isNotBlank() }?.let {
                    PersonalTaskSection("任务结果", it)
                }
            }
            HorizontalDivider(color = colors.hair)
            // A "needs_you" task gets the handling label, and every other status gets the view-run
            // label; both call onOpen.
            MikaButton(
                text = if (task.status == "needs_you") "打开任务处理" else "查看执行过程",
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth().padding(vertical = MikaSpace.s12)
            )
            // The replay button exists only when the caller passes a non-null onReplay.
            onReplay?.let {
                TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("回放") }
            }
            // Stop is offered only while the task is not terminal.
            if (!task.terminal) {
                TextButton(onClick = onStop, modifier = Modifier.fillMaxWidth().padding(bottom = MikaSpace.s8)) {
                    Text("停止任务", color = colors.error)
                }
            }
        }
    }
}
