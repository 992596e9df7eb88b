/*
 * Shows the signed-in ChatGPT email as a labelled row inside a column, with the value in the
 * default tone.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue

@Composable
private fun ColumnScope.ChatGptConnectionEmailRow(email: String) {
    ListRow(label = stringResource(R.string.setup_chatgpt_email)) {
        RowValue(email)
    }
}
