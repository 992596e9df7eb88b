/*
 * Builds the card-size settings group as a column-scoped composable lambda: a list row with the
 * title, detail text and current size, and a slider below it that picks a size step. The slider
 * position is the index of the current scale in CapsuleCardScale.entries. Moving the slider maps
 * the rounded position back to an entry and passes it to onCardScale. When mode is Off, the title
 * uses the ink3 color and the slider is disabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlin.math.roundToInt

/**
 * 「卡片大小」群組內容：說明列加上檔位滑桿；膠囊關閉時標題轉灰、滑桿停用。
 */
internal fun CapsuleCardSizeContent(
    mode: CapsuleMode,
    cardScale: CapsuleCardScale,
    onCardScale: (CapsuleCardScale) -> Unit,
): @Composable ColumnScope.() -> Unit = {

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The trailing text is rendered from cardScale, so it changes only when the caller
                // passes a new scale back in.
                ListRow(
                    icon = MikaIcons.photo,
                    title = CapsuleSettingsCopy.CARD_SIZE,
                    subtitle = CapsuleSettingsCopy.CARD_SIZE_DETAIL,
                    innerVerticalLayout = true,
                    titleColor = if (mode == CapsuleMode.Off) MikaTheme.colors.ink3 else Color.Unspecified,
                    trailingSlot = { CapsuleCardScaleRowContent(cardScale) },
                )

                // The slider position is the entry's index; for example, the third entry gives 2f.
                val index = CapsuleCardScale.entries.indexOf(cardScale).toFloat()
                // 滑桿值四捨五入後夾在合法檔位範圍內，再換回對應的大小
                val onCardScaleIndex = remember(onCardScale) {
                    { value: Float -> onCardScale(CapsuleCardScale.entries[value.roundToInt().coerceIn(CapsuleCardScale.entries.indices)]) }
                }
                // With valueRange 0f..3f and steps = 2, the slider snaps to four stops at 0, 1, 2
                // and 3. A value such as 2.4 rounds to 2 and is clamped to the entries' indices
                // before the lookup.
                Slider(
                    value = index,
                    onValueChange = onCardScaleIndex,
                    modifier = Modifier.testTag("capsule-card-size"),
                    enabled = mode != CapsuleMode.Off,
                    valueRange = 0f..3f,
                    steps = 2,
                )
            }
}
