/*
 * Supplies a column body as a composable callback that draws one text input row. The row reads the
 * shared input state and checks busy before it accepts an edit.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.InputRow

private class CompanionBindInputContent(
    private val input: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) {
        // The label is empty. The placeholder comes from the companion_bind_hint string resource,
        // and the test tag lets UI tests find the field.
        InputRow(value = input.value, onValueChange = {
            // Edits are ignored while a bind is in progress.
            if (!busy.value) {
                // When this write is skipped, the field keeps showing the previous input.value.
                input.value = it
            }
        }, label = "", placeholder = stringResource(R.string.companion_bind_hint), modifier = Modifier.testTag("companion-bind-input"))
    }
}
