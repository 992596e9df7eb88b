/*
 * Renders a compact card row that pairs the degraded-setup message with a tappable action. The row
 * holds no state and only forwards taps to the caller's onOpen.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme

// Single-line card shown for a degraded phone setup, with an action link that opens the setup flow.
@Composable
fun PhoneSetupLine(onOpen: () -> Unit) {
    val mc = MikaTheme.colors
    val card = MikaShapes.card
    // Modifier order matters: the 12dp bottom padding comes before cardSurface, so it spaces the
    // card from what follows, while the later padding insets content inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .cardSurface(mc = mc, shape = card)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all width left beside the action, so long text wraps
        // instead of crowding the link.
        Text(
            PhoneSetupCopy.DEGRADED_LINE,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = mc.ink2,
            modifier = Modifier.weight(1f),
        )
        // clickable precedes padding(4.dp), so the 4dp padding is part of the tap area.
        Text(
            PhoneSetupCopy.DEGRADED_ACTION,
            fontSize = 14.sp,
            color = mc.accent,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(onClick = onOpen)
                .padding(4.dp)
                .testTag("phone-setup-open"),
        )
    }
}
