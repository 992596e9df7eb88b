/*
 * Shows the idle opacity as its percent value followed by a percent sign in a row's trailing slot.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.ui.components.RowValue

@Composable
internal fun RowScope.CapsuleIdleOpacityRowContent(
    idleOpacity: CapsuleIdleOpacity,
) {
    RowValue("${idleOpacity.percent}%")
}
