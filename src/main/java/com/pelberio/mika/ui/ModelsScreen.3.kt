/*
 * Renders one clickable provider entry for a list. Each row shows a divider above it unless it is
 * first, then a letter tile, a text column and a trailing chevron. A tap anywhere on the row calls
 * the caller's onClick. Test tags built from p.name let UI tests find each row and its warning.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// A single row that lists a provider with its initial, name, detail line and optional warning.
@Composable
fun ProviderRow(p: Provider, line: String, first: Boolean, warning: String? = null, onClick: () -> Unit) {
    val c = MikaTheme.colors
    Column {
        // Only the top row passes first=true, so dividers fall between rows and never above the
        // list.
        if (!first) Hairline()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp)
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                Modifier.size(MikaSize.tile).background(c.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name gives "" rather than an error, so the tile is left blank.
                Text(p.name.take(1).uppercase(), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = c.ink)
            }
            // weight(1f) takes all the width the tile and chevron leave, which pushes the chevron
            // to the right edge.
            Column(Modifier.weight(1f)) {
                // The label comes from ModelsCopy.providerName, while the tile letter and tags use
                // the raw p.name.
                Text(ModelsCopy.providerName(p), color = c.ink, style = MikaType.body, maxLines = 1)
                Text(line, color = c.ink3, style = MikaType.caption, modifier = Modifier.padding(top = 2.dp))
                if (warning != null) {
                    Text(warning, color = c.warn, style = MikaType.caption, modifier = Modifier.padding(top = 2.dp).testTag("provider-warning-${p.name}"))
                }
            }
            RowChevron()
        }
    }
}
