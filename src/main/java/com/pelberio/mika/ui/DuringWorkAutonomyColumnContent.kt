package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.ui.components.ListRow

/**
 * 自主模式群組內容：點整列即切換開關狀態。
 */
internal fun DuringWorkAutonomyColumnContent(
    onAutonomyChange: (Boolean) -> Unit,
    autonomous: Boolean,
): @Composable ColumnScope.() -> Unit = {

            val onAutonomyChange1 = remember(onAutonomyChange, autonomous) {
                { onAutonomyChange(!autonomous) }
            }

            ListRow(
                icon = null,
                title = AutonomyCopy.TITLE,
                subtitle = AutonomyCopy.SUBTITLE,
                innerVerticalLayout = true,
                onClick = onAutonomyChange1,
                trailingSlot = DuringWorkAutonomySwitchContent(autonomous, onAutonomyChange),
            )
}
