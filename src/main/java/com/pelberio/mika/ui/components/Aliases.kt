/*
 * Holds overloads of the row, label and page composables that take the other
 * parameter names the screens pass (label for title, sub for subtitle, isFirst for first, value
 * or trailingSlot for the trailing slot, and so on). Each one maps its arguments onto the main
 * composable in Rows.kt or Page.kt and draws nothing of its own beyond that. A call that
 * uses only the main composable's own parameters still resolves to the main one, because it
 * leaves fewer defaults unused.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * [ListRow] under the other names. Title: [label], [headline], [primary]. Subtitle: [sub],
 * [secondary], [summary]. Detail line: [note], [tag]. First row: [isFirst], or
 * [showTopDivider] = false. [showDivider] or [outlined] draw a line under the row instead of
 * above it. Title colour: [labelColor], [accent], [tint] ([leadingTint] gives the tile the accent
 * tone too). Tile tone: [tileTone], [titleTone], or [iconTint] as a TileTone (a specified Color
 * there gives the accent tone). Trailing content, in this order: [trailingText] in
 * [trailingTint], the first of [value], [trailingSlot], [trailingContent], [content], [action],
 * [control], then [trailing] and a chevron when [showChevron] or [chevron]. A disabled row takes
 * no clicks and dims its title. [on] marks an active row with the accent tile.
 * [innerVerticalLayout] is accepted for the callers that pass it; the row keeps its usual layout.
 */
@Composable
fun ListRow(
    icon: ImageVector? = null,
    title: String = "",
    subtitle: String? = null,
    first: Boolean = false,
    titleColor: Color = Color.Unspecified,
    tone: TileTone = TileTone.Neutral,
    detail: String? = null,
    detailColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    label: String? = null,
    headline: String? = null,
    primary: String? = null,
    sub: String? = null,
    secondary: String? = null,
    summary: String? = null,
    note: String? = null,
    tag: String? = null,
    isFirst: Boolean? = null,
    showTopDivider: Boolean? = null,
    showDivider: Boolean? = null,
    outlined: Boolean = false,
    labelColor: Color = Color.Unspecified,
    accent: Color = Color.Unspecified,
    tint: Color = Color.Unspecified,
    leadingTint: Boolean = false,
    tileTone: TileTone? = null,
    titleTone: TileTone? = null,
    iconTint: Any? = null,
    on: Boolean = false,
    enabled: Boolean = true,
    innerVerticalLayout: Boolean = false,
    trailingText: String? = null,
    trailingTint: Color = Color.Unspecified,
    value: (@Composable RowScope.() -> Unit)? = null,
    trailingSlot: (@Composable RowScope.() -> Unit)? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    control: (@Composable RowScope.() -> Unit)? = null,
    showChevron: Boolean = false,
    chevron: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    val shownColor = titleColor.takeOrElse { labelColor }.takeOrElse { accent }.takeOrElse { tint }
    val shownTone = tileTone ?: titleTone ?: when {
        iconTint is TileTone -> iconTint
        iconTint is Color && iconTint.isSpecified -> TileTone.Accent
        leadingTint && tint.isSpecified -> TileTone.Accent
        on -> TileTone.Accent
        else -> tone
    }
    val slot = value ?: trailingSlot ?: trailingContent ?: content ?: action ?: control
    val lineBelow = showDivider == true || outlined
    Column(modifier) {
        ListRow(
            icon = icon ?: leadingIcon,
            title = label ?: headline ?: primary ?: title,
            subtitle = subtitle ?: sub ?: secondary ?: summary,
            // A caller that says where lines go gets no line above, only the one it asks for.
            first = isFirst ?: showTopDivider?.not() ?: (first || showDivider != null || outlined),
            titleColor = if (enabled) shownColor else c.ink3,
            tone = shownTone,
            detail = detail ?: note ?: tag,
            detailColor = detailColor,
            onClick = if (enabled) onClick else null,
        ) {
            if (trailingText != null) {
                Text(trailingText, color = trailingTint.takeOrElse { c.ink3 }, style = MikaType.value, maxLines = 1)
            }
            slot?.invoke(this)
            trailing()
            if (showChevron || chevron) RowChevron()
        }
        if (lineBelow) Hairline(if ((icon ?: leadingIcon) != null) 60.dp else 16.dp)
    }
}

/** [ListRow] with a plain text [value] at its end, drawn as a [RowValue]. */
@Composable
fun ListRow(
    icon: ImageVector? = null,
    title: String = "",
    subtitle: String? = null,
    first: Boolean = false,
    label: String? = null,
    value: String?,
    enabled: Boolean = true,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    ListRow(
        icon = icon, title = title, subtitle = subtitle, first = first, label = label,
        enabled = enabled, showChevron = showChevron, onClick = onClick,
        value = { if (value != null) RowValue(value) },
        trailing = trailing,
    )
}

/** [ListRow] with a plain text [trailing] value at its end. */
@Composable
fun ListRow(
    icon: ImageVector? = null,
    title: String = "",
    subtitle: String? = null,
    first: Boolean = false,
    leadingIcon: ImageVector? = null,
    headline: String? = null,
    showTopDivider: Boolean? = null,
    trailing: String?,
    onClick: (() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    control: (@Composable RowScope.() -> Unit)? = null,
) {
    ListRow(
        icon = icon, title = title, subtitle = subtitle, first = first, leadingIcon = leadingIcon,
        headline = headline, showTopDivider = showTopDivider, onClick = onClick,
        value = { if (trailing != null) RowValue(trailing) },
        trailing = { (action ?: control)?.invoke(this) },
    )
}

/**
 * [RadioRow] under the other names. Title: [label]. Subtitle: [detail], [secondary], [sub]. First
 * row: [isFirst]; [showDivider] draws a line under the row instead of above it. Title style:
 * [labelStyle]. [slot] goes before [trailing]; [tag] is the row's test tag.
 */
@Composable
fun RadioRow(
    title: String = "",
    selected: Boolean,
    onClick: () -> Unit,
    subtitle: String? = null,
    first: Boolean = false,
    enabled: Boolean = true,
    titleStyle: TextStyle = MikaType.body,
    below: (@Composable () -> Unit)? = null,
    label: String? = null,
    detail: String? = null,
    secondary: String? = null,
    sub: String? = null,
    isFirst: Boolean? = null,
    showDivider: Boolean? = null,
    labelStyle: TextStyle? = null,
    tag: String? = null,
    slot: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Column(if (tag != null) Modifier.testTag(tag) else Modifier) {
        RadioRow(
            title = label ?: title,
            selected = selected,
            onClick = onClick,
            subtitle = subtitle ?: detail ?: secondary ?: sub,
            first = isFirst ?: (first || showDivider != null),
            enabled = enabled,
            titleStyle = labelStyle ?: titleStyle,
            below = below,
        ) {
            slot?.invoke(this)
            trailing()
        }
        if (showDivider == true) Hairline(50.dp)
    }
}

/**
 * [InputRow] under the other names: [onValueChange] or [onValue] for [onChange], [isFirst] for
 * [first], and [action] for [trailing].
 */
@Composable
fun InputRow(
    label: String,
    value: String,
    onChange: ((String) -> Unit)? = null,
    placeholder: String = "",
    first: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    labelWidth: Dp = 84.dp,
    modifier: Modifier = Modifier,
    onValueChange: ((String) -> Unit)? = null,
    onValue: ((String) -> Unit)? = null,
    isFirst: Boolean? = null,
    action: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    InputRow(
        label = label,
        value = value,
        onChange = onChange ?: onValueChange ?: onValue ?: {},
        placeholder = placeholder,
        first = isFirst ?: first,
        keyboard = keyboard,
        secret = secret,
        labelWidth = labelWidth,
        modifier = modifier,
        trailing = trailing ?: action,
    )
}

/** [GroupLabel] with its text named [title]. */
@Composable
fun GroupLabel(title: String) {
    GroupLabel(text = title)
}

/** [PageScaffold] with its scroll state named [scroll]. */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    scroll: ScrollState,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageScaffold(title = title, onBack = onBack, modifier = modifier, scrollState = scroll, content = content)
}
