/*
 * The full-screen voice panel shown while the user talks from the capsule: the transcript so far
 * beside the pill's height, and two drop targets at the bottom, Cancel and Edit, whose screen
 * bounds are reported to the talk so a release on them can be told from a send. A talk started
 * by a toggle shows Send and Cancel buttons instead.
 */
package com.pelberio.mika.capsule

import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
internal fun CapsuleVoicePanel(
    controller: CapsuleTalk,
    topY: Int,
    bottomY: Int,
    insetTop: Int,
    insetBottom: Int,
) {
    val c = MikaTheme.colors
    val state by (controller.state ?: MutableStateFlow(HoldToTalk.State.Idle)).collectAsState()
    val text = when (val s = state) {
        is HoldToTalk.State.Listening -> (s.stable + s.tail).ifBlank { tr(R.string.capsule_voice_listening) }
        HoldToTalk.State.Converting -> "…"
        is HoldToTalk.State.Done -> s.text
        else -> tr(R.string.capsule_voice_listening)
    }
    val density = LocalDensity.current
    val centre = with(density) { ((topY + bottomY) / 2).toDp() }
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg.copy(alpha = 0.55f))
            .padding(top = with(density) { insetTop.toDp() }, bottom = with(density) { insetBottom.toDp() }),
    ) {
        Column(
            Modifier.fillMaxWidth().offset(y = centre - 40.dp).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(controller.title, color = c.ink2, style = MikaType.caption)
            Text(
                text,
                Modifier.widthIn(max = 320.dp).background(c.surface, MikaShapes.tile).padding(12.dp),
                color = c.ink,
                style = MikaType.body,
            )
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Target(tr(R.string.cancel), controller.hover == CapsuleVoice.Drop.Cancel, { controller.cancelAt = it }) {
                controller.finish(CapsuleVoice.Drop.Cancel)
            }
            if (controller.byTouch) {
                Target(tr(R.string.capsule_voice_edit), controller.hover == CapsuleVoice.Drop.Edit, { controller.editAt = it }) {
                    controller.finish(CapsuleVoice.Drop.Edit)
                }
            } else {
                Target(tr(R.string.capsule_send), false, { controller.editAt = null }) { controller.finish(CapsuleVoice.Drop.Send) }
            }
        }
    }
}

@Composable
private fun Target(label: String, hot: Boolean, onBounds: (Rect) -> Unit, onClick: () -> Unit) {
    val c = MikaTheme.colors
    Text(
        label,
        Modifier
            .onGloballyPositioned { p ->
                val b = p.boundsInWindow()
                onBounds(Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
            }
            .background(if (hot) c.accent else c.surface, MikaShapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        color = if (hot) c.onAccent else c.ink,
        style = MikaType.bodyStrong,
    )
}
