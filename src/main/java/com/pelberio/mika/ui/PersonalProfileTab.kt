/*
 * Tabs of the personal profile screen, each pairing a display label with a MikaIcons icon.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.graphics.vector.ImageVector

import com.pelberio.mika.ui.theme.MikaIcons

internal enum class PersonalProfileTab(val label: String, val icon: ImageVector) {
    Tasks("任务", MikaIcons.lines),
    Memory("记忆", MikaIcons.book),
    Skills("技能", MikaIcons.spark)
}
