package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

/**
 * trailing slot：自主模式開關。
 */
internal fun DuringWorkAutonomySwitchContent(
    autonomous: Boolean,
    onAutonomyChange: (Boolean) -> Unit,
): @Composable RowScope.() -> Unit = {

            MikaSwitch(
                checked = autonomous,
                onCheckedChange = onAutonomyChange,
                modifier = Modifier.testTag("work-autonomous"),
            )
}
