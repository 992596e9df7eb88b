/*
 * Draws the phone setup screen's notification guide as a tinted, rounded panel listing the lines
 * of PhoneSetupCopy.NOTIFY_GUIDE in order. Each line becomes a row with a numbered badge, an icon
 * picked by the same index, and the text.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Notification guide section of the phone setup screen: a column of numbered steps,
// each with an icon and its instruction text.

@Composable
private fun NotifyGuide() {
    // Theme colors are read once and shared by the panel, the badges, the icons and the text.
    val c = MikaTheme.colors
    // Icons pair with guide lines by position, so the guide needs no more lines than this list has
    // entries.
    val icons = listOf(MikaIcons.Phone, MikaIcons.Bell, MikaIcons.Key)
    // Padding before the background leaves a top margin outside the panel, and padding after it
    // insets the rows inside.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-guide"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index is zero-based, and the badge adds one, so the first line shows 1.
        PhoneSetupCopy.NOTIFY_GUIDE.forEachIndexed { i, line ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(c.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "${i + 1}",
                        color = c.onAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The icon has a null contentDescription, so accessibility services read only the
                // step text.
                Icon(
                    icons[i],
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.accent,
                )
                // weight(1f) gives the text the row's remaining width, so long lines wrap instead
                // of overflowing.
                Text(
                    line,
                    modifier = Modifier.weight(1f),
                    color = c.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}
