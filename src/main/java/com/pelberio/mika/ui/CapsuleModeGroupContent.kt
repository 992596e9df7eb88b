/*
 * Draws one radio row per capsule mode, marks the current one as selected and reports taps through
 * onMode.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun ColumnScope.CapsuleModeGroupContent(
    mode: CapsuleMode,
    onMode: (CapsuleMode) -> Unit,
) {
    // Display order follows the order of entries, and only the first row gets true as its last
    // argument.
    CapsuleMode.entries.forEachIndexed { index, entry ->
        RadioRow(CapsuleSettingsCopy.label(entry),
            entry == mode,
            { onMode(entry) }, CapsuleSettingsCopy.detail(entry),
            index == 0)
    }
}
