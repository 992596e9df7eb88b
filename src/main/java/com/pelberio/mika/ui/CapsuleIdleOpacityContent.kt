/*
 * Shows the idle-opacity setting as a labelled row with its current percentage, and a slider
 * beneath it. The slider position is the value's index in CapsuleIdleOpacity.entries. A drag maps
 * that position back to an entry and passes it to onIdleOpacity, so the caller holds the state.
 * When mode is Off, the row is dimmed and the slider is disabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlin.math.roundToInt

@Composable
internal fun ColumnScope.CapsuleIdleOpacityContent(
    mode: CapsuleMode,
    idleOpacity: CapsuleIdleOpacity,
    onIdleOpacity: (CapsuleIdleOpacity) -> Unit,
) {
    // The slider runs from 0 to 3 with two interior stops, which gives positions 0, 1, 2 and 3. A
    // drag to 2.6 rounds to 3 and is then clamped into the entries index range, so it never reads
    // past the last entry.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ListRow(MikaIcons.photo, CapsuleSettingsCopy.IDLE_OPACITY,
            CapsuleSettingsCopy.IDLE_OPACITY_DETAIL,
            tint = if (mode == CapsuleMode.Off) {
                // Dimmed ink when the capsule is off, matching the disabled slider below.
                MikaTheme.colors.ink3
            } else {
                Color.Unspecified
            }, leadingTint = true,
            trailingContent = { CapsuleIdleOpacityRowContent(idleOpacity) })
        // Material 3 Slider 的 steps 是中间断点数量，不是总分段数。
        Slider(value = CapsuleIdleOpacity.entries.indexOf(idleOpacity).toFloat(),
            onValueChange = { value ->
                val index = value.roundToInt().coerceIn(CapsuleIdleOpacity.entries.indices)
                onIdleOpacity(CapsuleIdleOpacity.entries[index])
            }, modifier = Modifier.testTag("capsule-idle-opacity"),
            enabled = mode != CapsuleMode.Off,
            valueRange = 0f..3f,
            steps = 2)
    }
}
