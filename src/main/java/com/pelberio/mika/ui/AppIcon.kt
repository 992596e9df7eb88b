/*
 * Names the design-system icons the call screens draw by what they show.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelberio.mika.ui.theme.MikaIcons

internal object AppIcon {
    val PhoneCall: ImageVector get() = MikaIcons.phone
    val Search: ImageVector get() = MikaIcons.search
}
