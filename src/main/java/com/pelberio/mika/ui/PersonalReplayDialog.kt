/*
 * Plays back the phone frames recorded for a personal task. The frames are read from the
 * runtime's replay store, again every second while the conversation is still running, and a
 * slider picks the frame shown; it follows the newest frame until the user moves it. Before any
 * frame is stored, the preview frame the dialog was opened from is shown instead.
 */
package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.personal.PersonalReplayFrame
import com.pelberio.mika.personal.PersonalRuntime
import com.pelberio.mika.ui.components.ActivitySizedDialog
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay

/**
 * Shows the replay for conversationId. active decides whether the frames keep being re-read, frame
 * is the fallback image, and onDismiss serves both the dialog's own dismissal and the close
 * button.
 */
@Composable
fun PersonalReplayDialog(
    runtime: PersonalRuntime,
    conversationId: String,
    active: Boolean,
    frame: Bitmap?,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    // produceState restarts whenever conversationId or active changes and starts from an empty
    // list. When active is false, the loop reads the frames once and stops. Otherwise it re-reads
    // them every 1000 ms until the dialog leaves composition or a key changes.
    val frames by produceState(emptyList<PersonalReplayFrame>(), conversationId, active) {
        while (true) {
            value = runtime.replayFrames(conversationId)
            if (!active) break
            delay(1_000)
        }
    }
    // Null follows the newest frame; a slider move pins an index.
    var picked by remember(conversationId) { mutableStateOf<Int?>(null) }
    // When nothing is picked, the newest index is used. coerceAtMost pulls a pinned index back if
    // a re-read returns fewer frames. With 5 frames, picked null gives 4 and picked 2 gives 2.
    // With no frames, lastIndex is -1, so getOrNull below yields null.
    val index = (picked ?: frames.lastIndex).coerceAtMost(frames.lastIndex)
    val shown = frames.getOrNull(index)
    // Keyed by the frame's sha256, so the image is decoded again only when a different frame is
    // shown. With no frame, or when decodeByteArray returns null for bytes that are not an image,
    // the preview frame is used unless it has been recycled.
    val image = remember(shown?.sha256) {
        shown?.let {
            val bytes = Base64.decode(it.imageBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: frame?.takeIf { !it.isRecycled }
    }
    ActivitySizedDialog(onDismiss) { safeArea ->
        Column(
            Modifier.fillMaxSize().then(safeArea).background(c.bg).padding(16.dp).testTag("personal-replay"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives the image all the height the slider and close button leave over.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (image != null) {
                    Image(image.asImageBitmap(), "手机操作回放", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                } else {
                    Text("还没有可回放的画面。", color = c.ink2, style = MikaType.body)
                }
            }
            // The slider and counter appear only with two or more frames, since a single frame
            // leaves nothing to choose.
            if (frames.size > 1) {
                Slider(
                    value = index.toFloat(),
                    onValueChange = { picked = it.toInt().coerceIn(frames.indices) },
                    valueRange = 0f..frames.lastIndex.toFloat(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The counter is 1-based, so index 2 of 5 frames reads "3 / 5".
                Text("${index + 1} / ${frames.size}", color = c.ink3, style = MikaType.caption)
            }
            TextButton(onDismiss, Modifier.background(c.surface, MikaShapes.pill)) { Text("关闭", color = c.ink) }
        }
    }
}
