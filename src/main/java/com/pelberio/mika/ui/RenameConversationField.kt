/*
 * Shows the single-line title field of the rename dialog. It writes every edit back to
 * caller-owned state and saves the trimmed text when the keyboard's Done action fires.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.pelberio.mika.ui.components.keepsKeyboard

/** Title field of the rename dialog; Done saves the trimmed title when allowed. */
@Composable
private fun RenameConversationField(
    focus: FocusRequester,
    ok: Boolean,
    onSave: (String) -> Unit,
    valueState: MutableState<TextFieldValue>,
) {
    // A TextFieldValue keeps the cursor and selection with the text. Done does nothing unless ok
    // is true. The saved title is trimmed, but the field keeps the text as typed, and the
    // passed-in focus requester lets the caller focus this field.
    OutlinedTextField(
        value = valueState.value,
        onValueChange = { valueState.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .keepsKeyboard()
            .testTag("rename-conversation-field"),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { if (ok) onSave(valueState.value.text.trim()) },
        ),
    )
}
