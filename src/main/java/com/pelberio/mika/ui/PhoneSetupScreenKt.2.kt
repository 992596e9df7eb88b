/*
 * Provides two small Compose pieces for the phone setup screen: a tappable link in the accent
 * colour and a hint row that shows the auto-read message with its fallback line beneath. Both take
 * their colours from MikaTheme.colors and carry test tags so UI tests can find them.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

// Tappable accent-coloured text; the test tag is only applied when one is given.
@Composable
internal fun LinkText(text: String, tag: String?, onClick: () -> Unit) {
    // Modifier order matters here. The top padding sits outside clickable, so the 6dp gap above
    // the text does not respond to taps. The vertical padding inside clickable widens the tappable
    // area by 4dp above and below the text.
    Text(
        text = text,
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
    )
}

/**
 * Shows a check icon beside the auto-read hint and its fallback text, always tagged
 * "setup-pairing-hint".
 */
@Composable
private fun AutoReadHint() {
    val c = MikaTheme.colors
    // The background comes after the outer top padding and fillMaxWidth, so the 10dp gap stays
    // untinted. The inner 12dp padding insets the content within the rounded tint.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.okSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-hint"),
    ) {
        // The content description is null because the icon is decorative; the two texts carry the
        // meaning.
        Icon(MikaIcons.check, contentDescription = null, tint = c.ok, modifier = Modifier.size(20.dp))
        Column {
            Text(
                PhoneSetupCopy.AUTO_READ_HINT,
                color = c.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The fallback uses the secondary ink colour and sits 4dp below the main hint.
            Text(
                PhoneSetupCopy.AUTO_READ_FALLBACK,
                color = c.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
