/*
 * Renders one personal task as a tappable card row and picks the most useful text to show under
 * its title. The summary falls back from the task's result to its detail to its goal, is flattened
 * from markdown to plain text, and only its first line is shown. The status appears either as a
 * label inside the icon or as a text line under the description, never both, depending on
 * iconOnlyStatus.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Draws a single personal task as a tappable card: an icon, a title, a
// summary line and a trailing chevron.
@Composable
private fun PersonalTaskCard(task: PersonalTask, onClick: () -> Unit) {
    val c = MikaTheme.colors
    val tone = personalTaskTone(task)
    // A blank result or detail counts as absent: a result of "  " with a detail of "x" yields "x".
    // The goal is used as it is, even when blank.
    val summary = task.result?.takeIf { it.isNotBlank() }
        ?: task.detail.takeIf { it.isNotBlank() }
        ?: task.goal
    // Keyed on summary, so the markdown conversion reruns only when the chosen text changes, not
    // on every recomposition.
    val description = remember(summary) {
        MarkdownModel.toPlainText(summary).lineSequence().firstOrNull().orEmpty()
    }
    // clip comes after cardSurface so the click ripple stays inside the card shape, and padding
    // comes last so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("personal-task-${task.id}")
            .cardSurface(c)
            .clip(MikaShapes.card)
            .clickable(
                onClick = onClick,
                onClickLabel = "查看任务详情",
                role = Role.Button
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonalTaskIcon(
            tone = tone,
            label = personalStatus(task).takeIf { task.iconOnlyStatus }
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = task.title,
                style = MikaType.bodyStrong,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Skips the description when it is empty or only repeats the title, for example when
            // the goal equals the title.
            if (description.isNotBlank() && description != task.title) {
                Text(
                    text = description,
                    style = MikaType.caption,
                    color = c.ink2,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (!task.iconOnlyStatus) {
                Text(
                    text = personalStatus(task),
                    style = MikaType.label,
                    color = tone.ink
                )
            }
        }
        // The chevron is decorative, so it has no content description; the row's click label
        // describes the action.
        Icon(
            imageVector = MikaIcons.chevron,
            contentDescription = null,
            tint = c.ink3,
            modifier = Modifier.size(16.dp)
        )
    }
}
