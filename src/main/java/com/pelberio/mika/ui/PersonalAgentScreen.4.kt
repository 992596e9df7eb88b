/*
 * Builds the header of the personal agent screen as a single composable. It collects the newest
 * phone preview from a flow and matches it to an active task by conversation id. From the frame's
 * aspect ratio it sizes a thumbnail, which sits to the right of the profile logo. Below them it
 * shows one progress pill, either for the matched task or for the first active one. Taps go out
 * through the callbacks, and the only state held here is the remembered bitmap.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.personal.PersonalPhonePreview
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.comparisons.minOf
import kotlinx.coroutines.flow.Flow

// Header of the personal agent screen: drawer button, profile logo, live phone preview
// and the row for the task currently in progress.
@Composable
fun PersonalHeader(
    active: List<PersonalTask>,
    phonePreview: Flow<PersonalPhonePreview?>,
    onOpenDrawer: () -> Unit,
    onActivity: () -> Unit,
    onTask: (PersonalTask) -> Unit,
    onOpenPreview: (PersonalPhonePreview?) -> Unit,
) {
    val c = MikaTheme.colors
    // The flow is read with null as the starting value, so nothing is previewed until the first
    // emission, and each new emission recomposes the header.
    val latestPreview by phonePreview.collectAsState(null)
    // The delegated property is copied into a plain val so it can be smart-cast, and so the click
    // lambda passes the same preview this composition drew.
    val preview = latestPreview
    // Only a task with the same conversation id as the preview matches, and the first such task
    // wins.
    val previewTask = active.firstOrNull { it.conversationId == preview?.conversationId }
    // The frame is only shown while it belongs to an active task and is still usable.
    val previewFrame = preview?.frame?.takeIf { previewTask != null && !it.isRecycled }
    // The thumbnail aims for 104dp tall and is capped at 76dp wide. A 1080x2400 frame gives 104 ×
    // 0.45 = 46.8dp wide, while a 2400x1080 frame would give 231dp and is clamped to 76dp.
    val previewWidth = previewFrame?.let {
        minOf(76.dp, 104.dp * (it.width.toFloat() / it.height.toFloat()))
    } ?: 0.dp
    Box(Modifier.fillMaxWidth().padding(horizontal = MikaSpace.page, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        Box(Modifier.align(Alignment.TopStart).padding(top = 4.dp)) {
            BarIconButton(MikaIcons.menu, "打开侧栏", onOpenDrawer)
        }
        Column(Modifier.align(Alignment.TopCenter).widthIn(max = 250.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(MikaSpace.s12), verticalAlignment = Alignment.CenterVertically) {
                // This spacer is as wide as the thumbnail on the other side, which keeps the logo
                // column centered.
                if (previewFrame != null) Spacer(Modifier.width(previewWidth))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The clip comes before clickable, so the ripple and the touch area stay
                    // within the circle.
                    Box(Modifier.size(58.dp).floatShadow(c, CircleShape).background(c.surface, CircleShape).border(0.5.dp, c.edge, CircleShape).clip(CircleShape).testTag("personal-profile").clickable(onClickLabel = "查看活动", role = Role.Button, onClick = onActivity),
                        contentAlignment = Alignment.Center) { MikaLogo(52.dp, size = 26.dp) }
                    Text("Mika", Modifier.padding(top = 7.dp), color = c.ink, style = MikaType.title)
                }
                if (previewFrame != null) {
                    // The conversion is keyed on the frame object, so a new ImageBitmap is made
                    // only when a different Bitmap arrives.
                    val bitmap = remember(previewFrame) { previewFrame.asImageBitmap() }
                    // The height restores the frame's ratio from the chosen width: 46.8 ×
                    // 2400/1080 = 104dp, or 76 × 1080/2400 = 34.2dp when clamped. A tap hands over
                    // the whole preview, not just the frame.
                    Image(bitmap = bitmap, contentDescription = "放大手机操作画面", modifier = Modifier.size(previewWidth, previewWidth * (previewFrame.height.toFloat() / previewFrame.width.toFloat())).border(1.dp, c.ink.copy(alpha = 0.18f), MikaShapes.tile).clip(MikaShapes.tile).testTag("personal-phone-preview")
                        .clickable(role = Role.Button, onClick = { onOpenPreview(preview) }), contentScale = ContentScale.Fit)
                }
            }
            (previewTask ?: active.firstOrNull())?.let { task ->
                val tone = personalTaskTone(task)
                // The pill shows a count only when several tasks are active and no preview is
                // shown. With a preview, it names the previewed task, and a tap then opens that
                // task instead of the activity view.
                val multiple = active.size > 1 && previewFrame == null
                // The clickable comes before the inner padding, so the whole pill, padding
                // included, responds to taps.
                Row(Modifier.padding(top = MikaSpace.s4).heightIn(min = 32.dp).clip(MikaShapes.pill).background(tone.fill).testTag("personal-task-progress")
                    .clickable(role = Role.Button, onClick = { if (multiple) onActivity() else onTask(task) })
                    .padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(tone.icon, null, Modifier.size(14.dp), tint = tone.ink)
                    // A blank detail falls back to the title. weight(1f, false) lets the text
                    // shrink and ellipsize on one line without stretching the pill.
                    Text(if (multiple) "${active.size} 件任务进行中" else task.detail.ifBlank { task.title }, Modifier.weight(1f, false), color = tone.ink, style = MikaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(MikaIcons.chevron, null, Modifier.size(12.dp), tint = tone.ink)
                }
            }
        }
    }
}
