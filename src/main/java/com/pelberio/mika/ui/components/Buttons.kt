/*
 * Holds the app's pressable controls: MikaButton in its kinds and sizes, the top-bar icon button,
 * the switch, a selectable chip, the segmented control and a row that lays out small buttons.
 * Colours come from MikaTheme.colors.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Each kind maps to one Material control: Primary is a Button filled with the accent, Tonal a
 * Button on the soft accent, Secondary an OutlinedButton with a hairline border, and Text a
 * TextButton. All of them are pill-shaped.
 */
enum class ButtonKind { Primary, Secondary, Tonal, Text }

/**
 * Small gives a 32 dp minimum height, 12 dp side padding and caption text. Medium gives 44 dp, 20
 * dp and bodyStrong.
 */
enum class ButtonSize { Small, Medium }

/** A button with a text label; [label] is another name for [text]. */
@Composable
fun MikaButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Medium,
    enabled: Boolean = true,
    label: String = text,
) {
    val c = MikaTheme.colors
    // Both values are minimums: heightIn lets a caller's modifier make the button taller but not
    // shorter.
    val height = if (size == ButtonSize.Small) 32.dp else 44.dp
    val padding = PaddingValues(horizontal = if (size == ButtonSize.Small) 12.dp else 20.dp)
    val m = modifier.heightIn(min = height)
    // One label lambda is shared by all four kinds. label defaults to text, so a passed label
    // wins, and passing neither draws an empty label.
    val content: @Composable RowScope.() -> Unit = {
        Text(label, style = if (size == ButtonSize.Small) MikaType.caption else MikaType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    when (kind) {
        // The positional arguments follow Material3's order: onClick, modifier, enabled, shape,
        // then colors.
        ButtonKind.Primary -> Button(
            onClick, m, enabled, MikaShapes.pill,
            ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
            contentPadding = padding, content = content,
        )
        ButtonKind.Tonal -> Button(
            onClick, m, enabled, MikaShapes.pill,
            ButtonDefaults.buttonColors(containerColor = c.accentSoft, contentColor = c.accent),
            contentPadding = padding, content = content,
        )
        ButtonKind.Secondary -> OutlinedButton(
            onClick, m, enabled, MikaShapes.pill,
            ButtonDefaults.outlinedButtonColors(contentColor = c.accent),
            border = BorderStroke(1.dp, c.hair), contentPadding = padding, content = content,
        )
        ButtonKind.Text -> TextButton(
            onClick, m, enabled, MikaShapes.pill,
            ButtonDefaults.textButtonColors(contentColor = c.accent),
            contentPadding = padding, content = content,
        )
    }
}

/** An icon button for top bars; [updateAvailable] adds a small dot at its corner. */
@Composable
fun BarIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    updateAvailable: Boolean = false,
) {
    val c = MikaTheme.colors
    // The disabled state reaches the IconButton, and it also dims the icon to ink3 by hand.
    IconButton(onClick, modifier.size(MikaSize.iconButton), enabled) {
        Box {
            MIcon(icon, contentDescription, Modifier.size(MikaSize.icon), if (enabled) c.ink else c.ink3)
            if (updateAvailable) {
                // The dot is aligned inside the inner Box, which wraps only the icon, so it sits
                // at the icon's top-end corner rather than the button's.
                Box(Modifier.align(Alignment.TopEnd).size(8.dp).background(c.bad, CircleShape))
            }
        }
    }
}

/** An on/off switch; [onChange] is another name for [onCheckedChange]. */
@Composable
fun MikaSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: ((Boolean) -> Unit)? = null,
) {
    val c = MikaTheme.colors
    // The first non-null of the two callbacks is used. If both are null, Material3 draws a passive
    // switch that does not toggle on tap.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange ?: onChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.accent,
            checkedThumbColor = c.onAccent,
            uncheckedTrackColor = c.fill,
            uncheckedThumbColor = c.surface,
            uncheckedBorderColor = c.hair,
        ),
    )
}

/** A pill-shaped choice chip, filled with the accent while selected. */
@Composable
fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    // clip comes before background so the fill takes the pill shape. selectable comes before
    // padding so the padded area also takes taps.
    Box(
        modifier
            .clip(MikaShapes.pill)
            .background(if (selected) c.accent else c.fill)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) c.onAccent else c.ink, style = MikaType.caption)
    }
}

/**
 * A row of equal segments with one selected. The list, callback and test-tag parameters each have
 * more than one name; whichever the caller passes is used.
 */
@Composable
fun SegmentedControl(
    options: List<String> = emptyList(),
    selected: Int = 0,
    onSelect: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    optionTags: List<String>? = null,
    segmentTags: List<String>? = null,
    labels: List<String> = options,
    onSelected: ((Int) -> Unit)? = null,
    testTags: List<String>? = null,
) {
    val c = MikaTheme.colors
    // The first non-null tag list wins. A list shorter than labels leaves the extra segments
    // untagged, because getOrNull returns null for them.
    val tags = optionTags ?: segmentTags ?: testTags
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(MikaShapes.pill)
            .background(c.fill)
            .padding(3.dp),
    ) {
        // Only the index equal to selected is drawn as selected. With three labels, a selected of
        // -1 or 3 leaves every segment unhighlighted.
        labels.forEachIndexed { i, text ->
            val on = i == selected
            // weight(1f) gives every segment an equal share of the width. The 30 dp height fits
            // the 36 dp row exactly after 3 dp of padding top and bottom (36 − 2×3 = 30).
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .height(30.dp)
                    .clip(MikaShapes.pill)
                    .then(if (on) Modifier.background(c.surface).border(0.5.dp, c.edge, MikaShapes.pill) else Modifier)
                    .selectable(selected = on, role = Role.Tab) { (onSelect ?: onSelected)?.invoke(i) }
                    .then(tags?.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, color = if (on) c.ink else c.ink2, style = MikaType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Lays out small action buttons in a row under a list row's text. */
@Composable
fun RowActions(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Gaps are 8 dp between children, with 8 dp above the row and 4 dp below it. Children are
    // centred vertically.
    Row(
        modifier.padding(top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
