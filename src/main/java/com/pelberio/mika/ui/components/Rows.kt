/*
 * Builds the Compose pieces of a grouped settings-style list: a caption and footnote around a
 * group, plus plain, radio and input rows stacked inside it. Each row draws its own top divider
 * through topHairline unless the caller passes first = true, so marking only the top row yields
 * lines strictly between rows. ListRow and RadioRow expose a RowScope trailing slot where RowValue
 * or RowChevron sit at the right edge, and IconTile supplies ListRow's leading icon. All colors
 * are read from MikaTheme.colors during composition, and Color.Unspecified parameters fall back to
 * theme ink shades through takeOrElse.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// --- Rows ---------------------------------------------------------

/** Section group caption. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so anything it adds wraps outside the fixed 8dp top and
    // bottom spacing.
    Text(
        text, modifier.padding(top = 8.dp, bottom = 8.dp),
        color = MikaTheme.colors.ink3, style = MikaType.label,
    )
}

/** セクション下の補足注記。色指定なしは本文ではなく補助色を使う. */
@Composable
fun FooterNote(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // fillMaxWidth comes before padding, so the 16dp side insets are taken out of the full width
    // and long notes wrap inside them.
    Text(
        text,
        modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        color = color.takeOrElse { MikaTheme.colors.ink3 },
        style = MikaType.hint,
    )
}

/** 行頭のアイコンタイル. */
@Composable
fun IconTile(icon: ImageVector, tone: TileTone = TileTone.Neutral) {
    // The pair from TileTone.colors is unpacked in order as tile background, then icon tint.
    val (bg, fg) = tone.colors(MikaTheme.colors)
    Box(
        Modifier.size(MikaSize.tile).background(bg, MikaShapes.tile),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription marks the icon as decorative; the row title carries the text.
        Icon(icon, contentDescription = null, Modifier.size(MikaSize.tileIcon), tint = fg)
    }
}

/** 行の上罫線. 先頭行には引かない. */
private fun Modifier.topHairline(first: Boolean, start: Dp, color: Color) =
    if (first) this else drawBehind {
        // With a 0.5dp stroke centered at y = 0.25dp, the line covers 0 to 0.5dp and stays fully
        // inside the row's top edge instead of half above it.
        val y = 0.25.dp.toPx()
        // x is measured from the row's outer left edge, because this draws before the padding is
        // applied; the line runs from the text inset to the full width.
        drawLine(color, Offset(start.toPx(), y), Offset(size.width, y), 0.5.dp.toPx())
    }

/**
 * 基本行. テキスト開始位置は icon があれば 60dp (アイコンタイルに揃える)、
 * なければ 16dp.
 */
@Composable
fun ListRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    first: Boolean = false,
    titleColor: Color = Color.Unspecified,
    tone: TileTone = TileTone.Neutral,
    detail: String? = null,
    detailColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    // The inset equals the 16dp horizontal padding for plain rows, so their divider starts exactly
    // under the title text.
    val start = if (icon != null) TextStartWithIcon else TextStartPlain
    // Order matters: the hairline and clickable come before padding, so the divider and ripple
    // span the whole row, and heightIn before padding makes rowMin the total height including
    // padding.
    Row(
        Modifier
            .fillMaxWidth()
            .topHairline(first, start, c.hair)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (icon != null) IconTile(icon, tone)
        // weight(1f) gives the text column whatever width the tile and trailing content leave
        // over.
        Column(Modifier.weight(1f).defaultMinSize(minWidth = 88.dp).padding(vertical = 11.dp)) {
            Text(title, color = titleColor.takeOrElse { c.ink }, style = MikaType.body)
            // isNullOrEmpty treats null and "" alike, so an empty subtitle drops both the line and
            // its 2dp gap.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.caption)
            }
            if (!detail.isNullOrEmpty()) {
                // The detail line falls back to ink3 like the subtitle but uses the smaller hint
                // style.
                Text(detail, Modifier.padding(top = 2.dp), color = detailColor.takeOrElse { c.ink3 }, style = MikaType.hint)
            }
        }
        // Trailing content sits 14dp after the text column because of spacedBy.
        trailing()
    }
}

/** 右寄せの値テキスト (設定行・情報行の右端). */
@Composable
fun RowValue(
    text: String,
    tone: ValueTone = ValueTone.Plain,
    maxLines: Int = 2,
    maxWidth: Dp = 120.dp,
) {
    val c = MikaTheme.colors
    // Width is capped at maxWidth (120dp by default) and lines at maxLines; longer text is
    // end-aligned and cut with an ellipsis.
    Text(
        text,
        Modifier.widthIn(max = maxWidth),
        color = when (tone) {
            // Every ValueTone maps to one theme color; Link is also the only tone drawn in Medium
            // weight.
            ValueTone.Plain -> c.ink3
            ValueTone.Ok -> c.ok
            ValueTone.Warn -> c.warn
            ValueTone.Bad -> c.bad
            ValueTone.Link -> c.accent
        },
        fontWeight = if (tone == ValueTone.Link) FontWeight.Medium else FontWeight.Normal,
        style = MikaType.value,
        textAlign = TextAlign.End,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** ナビ行の遷移矢印 (smallIcon / ink3). */
@Composable
fun RowChevron() {
    // Drawn at smallIcon size in ink3 with no content description.
    DirectionalIcon(
        MikaIcons.chevron,
        null,
        Modifier.size(MikaSize.smallIcon),
        MikaTheme.colors.ink3,
    )
}

/**
 * 選択行。タッチ/セマンティクスは [Modifier.selectable]。
 * 視覚は Material の RadioButton を使わない独自の ○/● (22dp)。
 *
 * [below] はタイトル直下のインライン領域.
 */
@Composable
fun RadioRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    subtitle: String? = null,
    first: Boolean = false,
    enabled: Boolean = true,
    titleStyle: TextStyle = MikaType.body,
    below: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    // The fixed 50dp divider inset is 16dp padding + 22dp mark + 12dp spacing, so the line starts
    // under the title; selectable with Role.RadioButton makes the whole row the touch target and
    // ignores clicks while enabled is false.
    Row(
        Modifier
            .fillMaxWidth()
            .topHairline(first, 50.dp, c.hair)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The mark is passed enabled as well as selected, so a disabled row never shows the filled
        // state.
        RadioMark(selected, enabled)
        Column(Modifier.weight(1f).padding(vertical = 9.dp)) {
            // Disabled rows dim the title to ink3.
            Text(
                title,
                color = if (enabled) c.ink else c.ink3,
                style = titleStyle,
            )
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle,
                    Modifier.padding(top = 2.dp),
                    color = c.ink3,
                    style = MikaType.caption,
                )
            }
            // The below slot stacks under the title and subtitle, 4dp down, still inside the
            // weighted column.
            if (below != null) Box(Modifier.padding(top = 4.dp)) { below() }
        }
        trailing()
    }
}

@Composable
private fun RadioMark(selected: Boolean, enabled: Boolean = true) {
    val c = MikaTheme.colors
    // Filled only when both selected and enabled; a disabled but selected row shows the same empty
    // ring as an unselected one.
    if (selected && enabled) {
        Box(
            Modifier.size(22.dp).background(c.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A 10dp dot centered in the 22dp circle leaves a 6dp accent ring around it.
            Box(Modifier.size(10.dp).background(c.onAccent, CircleShape))
        }
    } else {
        // The unselected state is just a 1.6dp outline in the divider color.
        Box(Modifier.size(22.dp).border(1.6.dp, c.hair, CircleShape))
    }
}

/**
 * This is ListRow's text and divider inset when an icon is present, and it is also Hairline's
 * default inset.
 */
private val TextStartWithIcon = 60.dp
private val TextStartPlain = 16.dp

/**
 * 入力行. ラベル + [BasicTextField] (値が空ならプレースホルダーを重ねる)。
 */
@Composable
fun InputRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    first: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    labelWidth: Dp = 84.dp,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = MikaTheme.colors
    // The divider starts at 16dp, under the label; the caller's modifier goes to the text field,
    // not to this row.
    Row(
        Modifier
            .fillMaxWidth()
            .topHairline(first, TextStartPlain, c.hair)
            .keepsKeyboard()
            .heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed label width lines the fields up across stacked InputRows that share the same
        // labelWidth.
        Text(label, Modifier.width(labelWidth), color = c.ink, style = MikaType.body)
        Box(Modifier.weight(1f)) {
            // The placeholder is composed first in the same Box, so the field draws over it, and
            // it disappears as soon as value is non-empty.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = c.ink3,
                    style = MikaType.body,
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                cursorBrush = SolidColor(c.accent),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboard, autoCorrectEnabled = false),
            )
        }
        // Trailing content gets an 8dp gap, since this Row has no spacedBy.
        if (trailing != null) Box(Modifier.padding(start = 8.dp)) { trailing() }
    }
}

/** 区切り線. start は左インセット (既定 = アイコン付き行のテキスト開始位置 60dp). */
@Composable
fun Hairline(start: Dp = TextStartWithIcon, inset: Dp = start) {
    // Unlike topHairline, this divider takes up layout height (0.5dp); padding before height and
    // background makes the line start at start.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = inset)
            .height(0.5.dp)
            .background(MikaTheme.colors.hair)
    )
}
