/*
 * The floating stop chip shown over other apps while a demonstration is recorded or paused. It
 * opens a small overlay window through the accessibility service at the top of the screen with
 * the phase, a Pause/Resume button and Finish. show reports whether the chip is on screen, since
 * recording may only run while the user can see how to stop it; hide closes the window.
 */
package com.pelberio.mika.teach

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.teach.TeachPhase
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

class TeachChip(
    private val onPause: () -> Unit,
    private val onResume: () -> Unit,
    private val onDone: () -> Unit,
) {
    private var window: OverlayWindow? = null
    private var phase by mutableStateOf(TeachPhase.Recording)

    /** Shows the chip for [phase]; false when no overlay could be put on screen. */
    fun show(phase: TeachPhase): Boolean {
        this.phase = phase
        if (window?.isOpen == true) return true
        val service = ScreenAccessibility.instance.value ?: return false
        window = service.overlays().open(
            OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, TOP_PX),
            focusable = false,
        ) { Chip() }
        return window != null
    }

    fun hide() {
        window?.close()
        window = null
    }

    @Composable
    private fun Chip() {
        MikaTheme {
            val c = MikaTheme.colors
            val recording = phase == TeachPhase.Recording
            Row(
                Modifier
                    .clip(MikaShapes.pill)
                    .background(c.surface)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr(if (recording) R.string.teach_learning else R.string.teach_paused),
                    color = if (recording) c.bad else c.ink2,
                    style = MikaType.label,
                )
                MikaButton(
                    tr(if (recording) R.string.teach_pause else R.string.teach_resume),
                    onClick = { if (recording) onPause() else onResume() },
                    kind = ButtonKind.Secondary,
                    size = ButtonSize.Small,
                )
                MikaButton(tr(R.string.teach_end), onClick = onDone, size = ButtonSize.Small)
            }
        }
    }

    private companion object {
        const val TOP_PX = 48
    }
}
