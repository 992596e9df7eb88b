package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

/** Trailing content of the sandbox row: the sandbox status summary and a chevron. */
internal fun AdvancedSettingsSandboxRow(sandboxStatus: SandboxStatus): @Composable RowScope.() -> Unit = {
    RowValue(sandboxValue(sandboxStatus))
    RowChevron()
}
