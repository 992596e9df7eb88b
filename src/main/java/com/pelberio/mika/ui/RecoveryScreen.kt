/*
 * The recovery page under Advanced: the entry to the self-check.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.PageScaffold

@Composable
fun RecoveryScreen(onBack: () -> Unit, onSelfCheck: () -> Unit) {
    PageScaffold(title = stringResource(R.string.settings_recovery), onBack = onBack) {
        // RecoverySelfCheckGroupContent is built anew on each composition and invoked with the
        // card's ColumnScope as its argument. It draws the card's single row and passes
        // onSelfCheck through as that row's tap.
        GroupCard { RecoverySelfCheckGroupContent(onSelfCheck)(this) }
    }
}
