/*
 * Renders markdown in Compose. MarkdownDocument turns the string into a list of MdBlock through
 * MarkdownModel, using styles built from the theme colors, and installs a link handler around the
 * caller's content. MarkdownBlocks stacks the blocks in a column, and Block draws each kind of
 * block. Quotes and list items recurse back into MarkdownBlocks with depth raised by one.
 * TableBlock lines its cells up in a grid with a custom measure policy.
 */
package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

@Composable
fun MarkdownText(
    markdown: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    streaming: Boolean = false,
) {
    // Parsing is left to MarkdownDocument, and the resulting blocks are drawn at depth 0.
    MarkdownDocument(markdown = markdown, streaming = streaming) { blocks ->
        MarkdownBlocks(blocks = blocks, style = style, modifier = modifier)
    }
}

@Composable
fun MarkdownDocument(
    markdown: String,
    streaming: Boolean = false,
    content: @Composable (List<MdBlock>) -> Unit,
) {
    val colors = MikaTheme.colors
    // Styles are rebuilt only when the theme colors change. Both parse paths take them as a key,
    // so a theme switch also reparses the text.
    val styles = remember(colors) { MarkdownModel.Styles.of(colors) }
    val blocks = if (streaming) {
        // Parse off the main thread while the text is still arriving.
        produceState(initialValue = emptyList(), markdown, styles) {
            value = withContext(Dispatchers.Default) { MarkdownModel.parse(markdown, styles) }
        }.value
    } else {
        // When not streaming, the text is parsed on the composing thread and cached until markdown
        // or styles change.
        remember(markdown, styles) { MarkdownModel.parse(markdown, styles) }
    }
    val context = LocalContext.current
    // The handler is rebuilt only when the Context changes.
    val uriHandler = remember(context) {
        object : UriHandler {
            override fun openUri(uri: String) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the Context is not
                    // an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: ActivityNotFoundException) {
                    // If no installed app can open the link, the user sees a short toast instead
                    // of a crash. Any other exception is not caught.
                    Toast.makeText(context, tr(R.string.no_app_for_link), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // Anything under content that reads LocalUriHandler, such as link annotations in Text, opens
    // links through the handler above.
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        content(blocks)
    }
}

@Composable
fun MarkdownBlocks(
    blocks: List<MdBlock>,
    style: TextStyle,
    modifier: Modifier = Modifier,
    depth: Int = 0,
    gap: Int = 8,
) {
    // gap is in dp between sibling blocks. Tight lists pass 3 instead of the default 8.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(gap.dp)) {
        blocks.forEach { Block(it, style, depth) }
    }
}

@Composable
private fun Block(b: MdBlock, style: TextStyle, depth: Int) {
    when (b) {
        is MdBlock.Para -> Text(text = b.text, style = style)

        is MdBlock.Heading -> {
            // Only levels 1 to 3 get their own sizes. Level 4 and deeper keep the body font size
            // and stand out only by weight.
            val scale = when (b.level) {
                1 -> 19.sp
                2 -> 17.5.sp
                3 -> 16.sp
                else -> style.fontSize
            }
            Text(
                text = b.text,
                style = style.copy(
                    fontSize = scale,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = when (b.level) { 1 -> 25.sp; 2 -> 23.sp; else -> style.lineHeight },
                ),
                modifier = Modifier.padding(top = 2.dp),
            )
        }

        is MdBlock.Code -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MikaTheme.colors.fill, RoundedCornerShape(10.dp))
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 11.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The box scrolls horizontally, so this Text has unbounded width and long code lines
            // scroll instead of wrapping.
            Text(
                b.code,
                style = style.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp),
            )
        }

        is MdBlock.Quote -> Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The row's IntrinsicSize.Min height is what lets fillMaxHeight stretch this bar to
            // the height of the quoted content.
            Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(MikaTheme.colors.hair, RoundedCornerShape(2.dp)))
            // Quoted blocks render one depth deeper in the dimmer ink2 color.
            MarkdownBlocks(
                blocks = b.blocks,
                style = style.copy(color = MikaTheme.colors.ink2),
                modifier = Modifier.padding(start = 10.dp),
                depth = depth + 1,
            )
        }

        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(if (b.tight) 3.dp else 8.dp)) {
            // Ordered lists count from start, so start 3 gives "3.", "4.", "5.". Unordered markers
            // alternate by depth: a list at depth 0 uses "•", and a list nested inside its items
            // (depth 1) uses "◦".
            b.items.forEachIndexed { index, item ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = b.start?.let { "${it + index}." }
                            ?: if (depth % 2 == 0) "•" else "◦",
                        style = style.copy(color = MikaTheme.colors.ink2),
                        modifier = Modifier.widthIn(min = 18.dp).padding(end = 6.dp),
                    )
                    // Each item is itself a list of blocks. A tight list uses 3dp both between
                    // items and between blocks inside an item.
                    MarkdownBlocks(item, style, depth = depth + 1, gap = if (b.tight) 3 else 8)
                }
            }
        }

        is MdBlock.Table -> TableBlock(b, style)

        // A rule is a thin hairline with 4dp of space above and below.
        MdBlock.Rule -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .height(0.5.dp)
                .background(MikaTheme.colors.hair),
        )
    }
}

@Composable
private fun TableBlock(t: MdBlock.Table, style: TextStyle) {
    // The header sets the column count. A table with an empty header draws nothing.
    val columns = t.header.size
    if (columns == 0) return
    val cell = style.copy(fontSize = 13.5.sp, lineHeight = 19.sp)
    // The header becomes row 0, which the cell builder below gives a fill background and semibold
    // text.
    val rows = listOf(t.header) + t.rows
    Box(modifier = Modifier.horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
        val hair = MikaTheme.colors.hair
        // Each column is as wide as its widest cell (clamped), each row as tall as its tallest cell.
        val measurePolicy = remember(columns) {
            MeasurePolicy { measurables, _ ->
                val maxColumn = 240.dp.roundToPx()
                val minColumn = 48.dp.roundToPx()
                val widths = IntArray(columns)
                measurables.forEachIndexed { i, measurable ->
                    val column = i % columns
                    // Each cell asks for its single-line width, clamped to the 48dp..240dp range.
                    // A 300dp cell is capped at 240dp and wraps, and a 20dp cell is widened to
                    // 48dp.
                    val wanted = measurable.maxIntrinsicWidth(Constraints.Infinity).coerceIn(minColumn, maxColumn)
                    widths[column] = max(widths[column], wanted)
                }
                // Row heights are computed after the final column widths are known, so text that
                // wraps gets a taller row. A row whose cells need 19px and 38px is 38px tall.
                val heights = measurables.chunked(columns).map { row ->
                    row.mapIndexed { column, measurable -> measurable.minIntrinsicHeight(widths[column]) }.maxOrNull() ?: 0
                }
                // Cell i belongs to column i % columns and row i / columns, and is measured at
                // exactly that column's width and that row's height.
                val placeables = measurables.mapIndexed { i, measurable ->
                    measurable.measure(Constraints.fixed(widths[i % columns], heights[i / columns]))
                }
                // The table is as wide as all columns combined. The enclosing horizontal scroll
                // lets it grow wider than the screen.
                layout(widths.sum(), heights.sum()) {
                    var y = 0
                    placeables.chunked(columns).forEachIndexed { rowIndex, row ->
                        var x = 0
                        row.forEachIndexed { column, placeable ->
                            placeable.place(x, y)
                            x += widths[column]
                        }
                        y += heights[rowIndex]
                    }
                }
            }
        }
        // Cells are emitted in row-major order, header first, which the policy's index arithmetic
        // relies on.
        Layout(
            content = {
                rows.forEachIndexed { rowIndex, row ->
                    row.forEach { value ->
                        Box(
                            modifier = Modifier
                                .border(0.5.dp, MikaTheme.colors.hair)
                                .then(if (rowIndex == 0) Modifier.background(MikaTheme.colors.fill) else Modifier)
                                .padding(horizontal = 9.dp, vertical = 6.dp),
                        ) { Text(value, style = if (rowIndex == 0) cell.copy(fontWeight = FontWeight.SemiBold) else cell) }
                    }
                }
            },
            modifier = Modifier.border(0.5.dp, hair, RoundedCornerShape(2.dp)),
            measurePolicy = measurePolicy,
        )
    }
}
