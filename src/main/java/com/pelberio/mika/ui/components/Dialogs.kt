/*
 * Holds the app's dialogs and sheets: MikaDialog (title, body and up to two buttons, each slot
 * taking any of the names the screens use for it), MikaNoticeDialog (a message with an OK button)
 * and ActionSheet, a bottom sheet listing SheetActions.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * An alert dialog. The body may be passed as [body], [text] or [content]; the confirming button as
 * [confirm], [confirmButton] or [actions]; the other button as [dismiss], [dismissButton] or
 * [dismissAction]; the dismiss callback as [onDismiss] or [onDismissRequest].
 */
@Composable
fun MikaDialog(
    onDismiss: () -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
    confirm: (@Composable () -> Unit)? = null,
    dismiss: (@Composable () -> Unit)? = null,
    onDismissRequest: () -> Unit = onDismiss,
    text: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    confirmButton: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    dismissAction: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    val c = MikaTheme.colors
    val confirmSlot = confirm ?: confirmButton ?: actions
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { confirmSlot?.invoke() },
        dismissButton = dismiss ?: dismissButton ?: dismissAction,
        title = title,
        text = body ?: text ?: content,
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.ink2,
        properties = properties,
    )
}

/** Shows [message] with a single OK button that calls [onDismiss]. */
@Composable
fun MikaNoticeDialog(message: String, onDismiss: () -> Unit) {
    MikaDialog(
        onDismiss = onDismiss,
        text = { Text(message) },
        confirm = { TextButton(onDismiss) { Text(stringResource(android.R.string.ok)) } },
    )
}

/** One entry of an [ActionSheet]; [destructive] draws it in the warning red. */
class SheetAction(
    val label: String,
    val icon: ImageVector? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * A bottom sheet with an optional title and one row per action. Tapping an action closes the
 * sheet through [onDismiss] and then runs its onClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String?, actions: List<SheetAction>, onDismiss: () -> Unit) {
    val c = MikaTheme.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            if (!title.isNullOrEmpty()) {
                Text(
                    title,
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = c.ink3,
                    style = MikaType.caption,
                    maxLines = 2,
                )
            }
            actions.forEach { a ->
                val color = if (a.destructive) c.bad else c.ink
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = { onDismiss(); a.onClick() })
                        .heightIn(min = MikaSize.rowMin)
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    if (a.icon != null) MIcon(a.icon, null, Modifier.size(MikaSize.icon), color)
                    Text(a.label, color = color, style = MikaType.body)
                }
            }
        }
    }
}
