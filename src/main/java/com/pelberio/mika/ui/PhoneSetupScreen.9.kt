/*
 * Renders the phone-helper settings group: a status row, a re-pair row that calls onRepair
 * directly, and an unpair row. Unpairing is two-step: tapping the row only sets the remembered
 * confirmUnpair flag, which shows a dialog, and onUnpair runs only from the dialog's confirm
 * button. Every way out of the dialog clears the flag.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.Chevron
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueText
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
private fun PillButton(
    text: String,
    primary: Boolean,
    tag: String? = null,
    onClick: () -> Unit,
) {
    // Maps primary to the Primary or Tonal kind, always at Small size with 10dp top padding; the
    // test tag is added only when tag is non-null, otherwise an empty Modifier leaves the chain
    // unchanged.
    MikaButton(
        text = text,
        onClick = onClick,
        kind = if (primary) ButtonKind.Primary else ButtonKind.Tonal,
        size = ButtonSize.Small,
        modifier = Modifier
            .padding(top = 10.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
    )
}

/**
 * Phone Helper section: status row, re-pair row and an unpair row that asks for confirmation.
 */
@Composable
fun PhoneHelperSection(
    status: BuiltinShellStatus,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    usbDebugging: Boolean = true,
) {
    // Unpairing asks for confirmation first.
    var confirmUnpair by remember { mutableStateOf(false) }
    GroupCard {
        // statusValue yields a pair that is split into the value text and its tone, which
        // ValueText in the status row uses together.
        val (value, tone) = PhoneSetupCopy.statusValue(status)

        ListRow(
            icon = MikaIcons.Phone,
            title = PhoneSetupCopy.ROW_TITLE,
            sub = PhoneSetupCopy.statusLine(status, usbDebugging),
            true,
        ) {
            ValueText(value, tone)
        }
        ListRow(
            icon = MikaIcons.Link,
            title = PhoneSetupCopy.REPAIR,
            sub = PhoneSetupCopy.REPAIR_SUBTITLE,
            onClick = onRepair,
        ) {
            Chevron()
        }
        // All three checks compare only against NotPaired, so every other status gets the bad
        // color and tone and a click handler; for NotPaired the handler is null.
        ListRow(
            icon = MikaIcons.Close,
            title = PhoneSetupCopy.UNPAIR,
            sub = PhoneSetupCopy.UNPAIR_SUBTITLE,
            titleColor = if (status != BuiltinShellStatus.NotPaired) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            tileTone = if (status != BuiltinShellStatus.NotPaired) TileTone.Bad else TileTone.Neutral,
            // Confirm first. Not clickable when nothing is paired.
            onClick = if (status != BuiltinShellStatus.NotPaired) ({ confirmUnpair = true }) else null,
        )
    }

    // Drawn after the card and driven only by confirmUnpair, so the dialog stays up across
    // recompositions until confirm, cancel or dismiss resets the flag.
    if (confirmUnpair) {
        MikaDialog(
            onDismiss = { confirmUnpair = false },
            title = { Text("解除配对？") },
            body = { Text("解除后内置助手将停用，需要重新配对才能恢复。") },
            confirm = {
                TextButton(onClick = { confirmUnpair = false; onUnpair() }) { Text("解除") }
            },
            dismiss = {
                TextButton(onClick = { confirmUnpair = false }) { Text("取消") }
            },
        )
    }
}
