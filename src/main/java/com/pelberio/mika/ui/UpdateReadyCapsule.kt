/*
 * The capsule that floats over the chat once automatic updates have downloaded a release: it names
 * the version and offers to install it, to dismiss this release, or to turn automatic updates off.
 * With a glass backdrop it draws the content behind it under its tint.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Only the capsule's window position is held here; the version text sits beside three tap targets,
 * and each target calls its own callback.
 */
@Composable
internal fun UpdateReadyCapsule(
    release: ReleaseInfo,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onDisable: () -> Unit,
    glass: GlassBackdrop?,
    modifier: Modifier = Modifier,
) {
    val c = MikaTheme.colors
    // One shape serves both the clip and the border, so the border follows the rounded outline.
    val shape = RoundedCornerShape(22.dp)
    // Where the capsule sits in the window, to line the backdrop up under it.
    var position by remember { mutableStateOf(Offset.Zero) }
    // Modifier order matters here. clip comes first, so the backdrop and the tint are cut to the
    // rounded shape. drawBehind draws before the background that follows it, so c.glass tints the
    // backdrop. The border is drawn over both, and padding after the border insets only the
    // content.
    Row(
        modifier
            .onGloballyPositioned { position = it.positionInWindow() }
            .clip(shape)
            .drawBehind {
                // The layer is shifted by the glass origin minus the capsule position: with the
                // origin at (0, 0) and the capsule at (24, 1800), translate(-24, -1800) puts the
                // backdrop pixel under the capsule at its own corner. Before the first
                // positioning, position is zero and the layer is drawn unshifted. With no glass,
                // only the tint shows.
                glass?.let { g -> translate(g.origin.x - position.x, g.origin.y - position.y) { drawLayer(g.layer) } }
            }
            .background(c.glass)
            .border(0.5.dp, c.glassEdge, shape)
            .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)
            .testTag("update-ready"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The release's version fills the format argument of the ready text.
        Text(stringResource(R.string.about_update_ready, release.version), color = c.ink, style = MikaType.body)
        // padding follows clickable, so the 4 dp padding is part of the tap area.
        Text(
            stringResource(R.string.about_update_install),
            color = c.accent,
            fontWeight = FontWeight.SemiBold,
            style = MikaType.body,
            modifier = Modifier.clickable(onClick = onOpen).padding(4.dp).testTag("update-ready-open"),
        )
        // The turn-off link uses the quieter caption style and ink3 colour, which sets it apart
        // from the accent install link.
        Text(
            stringResource(R.string.about_update_ready_turn_off),
            color = c.ink3,
            style = MikaType.caption,
            modifier = Modifier.clickable(onClick = onDisable).padding(4.dp).testTag("update-ready-disable"),
        )
        // Clickable comes before padding and size, so the tap area is 24 dp around a 16 dp icon.
        Icon(
            MikaIcons.close,
            contentDescription = null,
            tint = c.ink3,
            modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp).size(16.dp).testTag("update-ready-dismiss"),
        )
    }
}
