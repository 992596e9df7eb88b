/*
 * The floating capsule's settings page: when it shows (one radio row per mode), how far it fades
 * when left alone and how large its card opens. The fade and size rows are dimmed and disabled
 * while the capsule is off. The caller holds every value and saves each change.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.SubPage

@Composable
fun CapsuleScreen(
    enabled: CapsuleMode,
    onEnabled: (CapsuleMode) -> Unit,
    onBack: () -> Unit,
    idleOpacity: CapsuleIdleOpacity,
    onIdleOpacity: (CapsuleIdleOpacity) -> Unit,
    cardScale: CapsuleCardScale,
    onCardScale: (CapsuleCardScale) -> Unit,
) {
    SubPage(title = CapsuleSettingsCopy.TITLE, onBack = onBack) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            GroupCard { CapsuleModeGroupContent(enabled, onEnabled) }
            GroupCard { CapsuleIdleOpacityContent(enabled, idleOpacity, onIdleOpacity) }
            GroupCard(content = CapsuleCardSizeContent(enabled, cardScale, onCardScale))
        }
    }
}
