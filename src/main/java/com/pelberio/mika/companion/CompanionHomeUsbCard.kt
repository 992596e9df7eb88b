/*
 * Renders the USB connection card: a semibold title, a caption body, and the caller's command
 * string on a smaller, lighter line. The title and body come from string resources, and the
 * command is shown exactly as passed. It builds its own padded Column, so it adds a single child
 * to the caller's column.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
internal fun ColumnScope.CompanionHomeUsbCard(usbCommand: String) {
    // The 16 dp padding surrounds the whole block. The 6 dp and 10 dp top paddings below then
    // space the body and the command under the title.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.companion_phone_usb_title),
            color = MikaTheme.colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = stringResource(R.string.companion_phone_usb_body),
            color = MikaTheme.colors.ink2,
            style = MikaType.caption,
            modifier = Modifier.padding(top = 6.dp)
        )
        // A long command wraps onto several lines, and the 18 sp line height spaces them at 12 sp
        // text.
        Text(
            text = usbCommand,
            color = MikaTheme.colors.ink3,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}
