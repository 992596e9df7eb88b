package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

/**
 * trailing slot：「自行操作」開關。
 */
internal fun DuringWorkSelfOperateSwitchContent(
    selfOperate: Boolean,
    onSelfOperateChange: (Boolean) -> Unit,
): @Composable RowScope.() -> Unit = {

            MikaSwitch(
                checked = selfOperate,
                onCheckedChange = onSelfOperateChange,
                modifier = Modifier.testTag("work-self-operate"),
            )
}
