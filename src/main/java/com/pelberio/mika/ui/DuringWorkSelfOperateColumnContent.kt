package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * 「自行操作」群組內容：點整列即切換開關狀態。
 * `onSelfOperateChange` 是 `(Boolean) -> Unit`，透過 remember 把 `!selfOperate`
 * 封裝成 `onClick: () -> Unit`。
 */
internal fun DuringWorkSelfOperateColumnContent(
    onSelfOperateChange: (Boolean) -> Unit,
    selfOperate: Boolean,
): @Composable ColumnScope.() -> Unit = {

            val onSelfOperateChange1 = remember(onSelfOperateChange, selfOperate) {
                { onSelfOperateChange(!selfOperate) }
            }

            ListRow(
                icon = MikaIcons.screens,
                title = stringResource(R.string.settings_self_operate),
                subtitle = stringResource(R.string.settings_self_operate_sub),
                innerVerticalLayout = true,
                onClick = onSelfOperateChange1,
                trailingSlot = DuringWorkSelfOperateSwitchContent(selfOperate, onSelfOperateChange),
            )
}
