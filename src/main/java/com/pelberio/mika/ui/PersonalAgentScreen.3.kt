/*
 * Renders a single-choice row of profile tabs inside a rounded, filled track, where each
 * PersonalProfileTab entry becomes an equal-width pill and only the one equal to selected gets the
 * card surface and stronger ink. No state is held here: the caller owns the selection, hears taps
 * through onSelect and must pass the new value back for the highlight to move.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Tab strip that lays out the personal profile tabs as selectable pills.
@Composable
private fun PersonalProfileTabs(
    selected: PersonalProfileTab,
    showIcons: Boolean,
    onSelect: (PersonalProfileTab) -> Unit,
) {
    val c = MikaTheme.colors
    // selectableGroup marks the pills as one single-select set for accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .clip(CircleShape)
            .background(c.fill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tab order and count follow the enum declaration order; with weight 1f, three tabs each
        // take a third of the width left after the 3dp padding and 2dp gaps.
        PersonalProfileTab.entries.forEach { tab ->
            val active = tab == selected
            // The icon and the label share fg, so both dim together on inactive tabs.
            val fg = if (active) c.ink else c.ink2
            // clip comes before selectable so the press ripple stays inside the circle shape.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .then(if (active) Modifier.cardSurface(c, CircleShape) else Modifier)
                    .clip(CircleShape)
                    .selectable(
                        selected = active,
                        role = Role.Tab,
                        onClick = { onSelect(tab) },
                    )
                    .padding(horizontal = MikaSpace.s4, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showIcons) {
                    // The icon's content description is null because the label beside it already
                    // names the tab.
                    Icon(tab.icon, null, Modifier.size(16.dp), tint = fg)
                }
                // maxLines = 1 keeps a long label on one line so the pills stay even in height.
                Text(
                    tab.label,
                    color = fg,
                    maxLines = 1,
                    style = MikaType.label,
                )
            }
        }
    }
}
