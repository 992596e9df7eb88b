/*
 * Draws a full-width filled card with a secondary-colored label stacked over a markdown body.
 * Theme colors, shapes, spacing and type come from the Mika theme objects, and the function is
 * private to this file.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Card-style section: a label above a block of markdown text.
@Composable
private fun PersonalTaskSection(label: String, body: String) {
    val c = MikaTheme.colors
    // Background comes before padding, so the fill covers the whole card and only the content is
    // inset by s16.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.fill, MikaShapes.card)
            .padding(MikaSpace.s16),
        verticalArrangement = Arrangement.spacedBy(MikaSpace.s8),
    ) {
        Text(label, color = c.ink2, style = MikaType.label)
        // copy gives the body the ink color without changing the shared MikaType.body style, in
        // contrast to the label's ink2.
        MarkdownText(body, MikaType.body.copy(color = c.ink))
    }
}
