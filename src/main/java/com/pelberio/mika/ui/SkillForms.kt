/*
 * The skill editing pieces of the skills section: the read-only body view, the import and edit
 * forms around the markdown field, and the enable switch at the end of an installed skill's row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** A skill body as plain text. */
@Composable
internal fun SkillReadingView(text: String) {
    Text(text, color = MikaTheme.colors.ink2, style = MikaType.hint, modifier = Modifier.padding(top = 6.dp))
}

/** The pasted SKILL.md and, below it, the last import problem. */
@Composable
internal fun SkillImportForm(md: String, onMd: (String) -> Unit, error: String?, onErrorDismiss: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SkillEditForm(md) { onMd(it); if (error != null) onErrorDismiss() }
        error?.let { Text(it, color = MikaTheme.colors.bad, style = MikaType.caption) }
    }
}

/** The markdown of a skill being edited. */
@Composable
internal fun SkillEditForm(md: String, onMd: (String) -> Unit) {
    OutlinedTextField(
        value = md, onValueChange = onMd,
        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).keepsKeyboard().testTag("skill-markdown"),
    )
}

/** The switch of an installed skill: on while it is not suspended. */
@Composable
internal fun RowScope.skillRowTrailing(s: SkillRow, vm: MemoryViewModel) {
    MikaSwitch(checked = !s.suspended, onCheckedChange = { on -> if (on) vm.restoreSkill(s.name) else vm.suspendSkill(s.name) })
}
