/*
 * Renders one tappable role row: a fixed 40dp icon tile, a stacked label, title and optional
 * subtitle, and a trailing chevron, all inside a single clickable Row. The RoleLine drives the
 * styling: unset dims the title, isModel sets it in monospace, and subtitleOk colors the subtitle
 * with the ok color. Rows after the first draw a hairline above themselves, so a stack of cards
 * shows dividers only between rows.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Rounded tile drawn behind each role icon. */
private val RoleTileShape = RoundedCornerShape(12.dp)

/** One tappable role row: icon tile, label, title, optional subtitle and a chevron. */
@Composable
fun RoleCard(
    icon: ImageVector,
    label: String,
    line: ModelsCopy.RoleLine,
    first: Boolean = false,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors
    Column {
        // Only non-first rows get a leading divider, so no line appears above the top card;
        // passing first = true for every card removes all dividers.
        if (!first) Hairline(0.dp)
        // clickable is applied before padding, so the whole padded area responds to taps, and
        // testTag sits on that same clickable node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(colors.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the label text.
                Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = colors.ink)
            }

            // weight(1f) gives this column the width left after the tile and chevron, which bounds
            // the text so the single-line ellipsis on the title and subtitle can take effect.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, color = colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                Text(
                    text = line.title,
                    modifier = Modifier.padding(top = 1.dp),
                    color = if (line.unset) colors.ink3 else colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle leaves out the third line entirely rather than reserving blank
                // space, so the row is shorter.
                if (line.subtitle.isNotEmpty()) {
                    Text(
                        text = line.subtitle,
                        modifier = Modifier.padding(top = 1.dp),
                        color = if (line.subtitleOk) colors.ok else colors.ink2,
                        style = MikaType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            RowChevron()
        }
    }
}
