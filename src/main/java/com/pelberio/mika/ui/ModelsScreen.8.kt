/*
 * Renders one tappable entry of the models list in Compose, pairing a model's id and tags with
 * pills for the roles passed in.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.theme.MikaTheme

// Draws a single model row: an optional divider, a tappable line with the
// model id, its tags and role pills, and a chevron.
@Composable
private fun ModelRow(
    option: ModelOption,
    roles: List<ModelRole>,
    first: Boolean,
    onClick: () -> Unit,
) {
    Column {
        // Only rows after the first get a divider, so dividers sit between rows and never above
        // the top one; it takes the same 16.dp used for the row's horizontal padding.
        if (!first) Hairline(16.dp)
        // Because clickable comes before padding, the padded area is tappable too; the test tag is
        // built from the id, so "abc" gives "model-abc".
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .testTag("model-${option.id}").padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight lets this column take the width the pills and chevron leave over, so a
            // long id is cut off rather than pushing them aside.
            Column(Modifier.weight(1f)) {
                Text(
                    text = option.id,
                    style = modelIdStyle,
                    color = MikaTheme.colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Roles are hidden here because they are drawn as pills at the right.
                Box(Modifier.padding(top = 4.dp)) { Tags(option, showRoles = false) }
            }
            // One pill per role, in list order; an empty list shows none.
            for (role in roles) StatusPill(ModelsCopy.roleName(role), PillTone.Accent)
            RowChevron()
        }
    }
}
