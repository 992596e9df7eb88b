/*
 * Hands the capsule mode, idle opacity and card scale, with their change callbacks and a reset
 * action, to CapsuleScreen unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.capsule.CapsuleMode

// 以相同参数重新进入胶囊设置页（重组入口）。
@Composable
internal fun CapsulePage(
    mode: CapsuleMode,
    onModeChange: (CapsuleMode) -> Unit,
    onReset: () -> Unit,
    idleOpacity: CapsuleIdleOpacity,
    onIdleOpacityChange: (CapsuleIdleOpacity) -> Unit,
    cardScale: CapsuleCardScale,
    onCardScaleChange: (CapsuleCardScale) -> Unit,
) {
    // These arguments are positional, so their order must stay in step with CapsuleScreen's
    // parameter order.
    CapsuleScreen(
        mode,
        onModeChange,
        onReset,
        idleOpacity,
        onIdleOpacityChange,
        cardScale,
        onCardScaleChange
    )
}
