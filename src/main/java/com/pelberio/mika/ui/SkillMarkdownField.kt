/*
 * Edits a skill's Markdown body, writing each change straight into the caller-owned text state it
 * displays.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelberio.mika.ui.components.keepsKeyboard

/** The `OutlinedTextField` for a skill's Markdown body. */
@Composable
private fun SkillMarkdownField(
    text: MutableState<String>,
) {
        // A 240 dp minimum keeps the field tall even for an empty body, and the test tag is how UI
        // tests find this field.
        OutlinedTextField(
            value = text.value, onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).keepsKeyboard()
                .testTag("skill-markdown"),
        )
}
