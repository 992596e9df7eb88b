/*
 * The markdown model behind MarkdownText: MdBlock is one block of a document (paragraph, heading,
 * code, quote, list, table, rule), and MarkdownModel.parse turns a markdown string into blocks whose
 * text is already styled (bold, italic, strike, inline code, links). The parser is line based and
 * covers the common subset a model writes; anything it does not know stays plain text.
 * toPlainText gives the same document as bare text.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import com.pelberio.mika.ui.theme.MikaColors

/** One block of a markdown document. */
sealed interface MdBlock {
    data class Para(val text: AnnotatedString) : MdBlock
    data class Heading(val level: Int, val text: AnnotatedString) : MdBlock
    data class Code(val code: String) : MdBlock
    data class Quote(val blocks: List<MdBlock>) : MdBlock
    /** [start] is the first number of an ordered list, null for bullets; [tight] when no blank line parts the items. */
    data class ListBlock(val items: List<List<MdBlock>>, val start: Int?, val tight: Boolean) : MdBlock
    /** Every row has as many cells as [header]. */
    data class Table(val header: List<AnnotatedString>, val rows: List<List<AnnotatedString>>) : MdBlock
    data object Rule : MdBlock
}

object MarkdownModel {
    /** How inline code and links look. */
    data class Styles(val code: SpanStyle = SpanStyle(fontFamily = FontFamily.Monospace), val link: SpanStyle = SpanStyle()) {
        companion object {
            fun of(colors: MikaColors) = Styles(
                code = SpanStyle(fontFamily = FontFamily.Monospace, background = colors.fill),
                link = SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline),
            )
        }
    }

    private val FENCE = Regex("^\\s*(```|~~~)")
    private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*?)\\s*#*\\s*$")
    private val RULE = Regex("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$")
    private val QUOTE = Regex("^\\s{0,3}>\\s?(.*)$")
    private val ITEM = Regex("^(\\s*)([-*+]|(\\d{1,9})[.)])\\s+(.*)$")
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-{1,}:?\\s*(\\|\\s*:?-{1,}:?\\s*)*\\|?\\s*$")

    fun parse(markdown: String, styles: Styles = Styles()): List<MdBlock> =
        blocks(markdown.replace("\r\n", "\n").split('\n'), styles)

    /** The document's words without markup, one block per line group. */
    fun toPlainText(markdown: String): String = parse(markdown).joinToString("\n") { plain(it) }

    private fun plain(b: MdBlock): String = when (b) {
        is MdBlock.Para -> b.text.text
        is MdBlock.Heading -> b.text.text
        is MdBlock.Code -> b.code
        is MdBlock.Quote -> b.blocks.joinToString("\n") { plain(it) }
        is MdBlock.ListBlock -> b.items.joinToString("\n") { item -> item.joinToString("\n") { plain(it) } }
        is MdBlock.Table -> (listOf(b.header) + b.rows).joinToString("\n") { row -> row.joinToString(" ") { it.text } }
        MdBlock.Rule -> ""
    }

    private fun blocks(lines: List<String>, styles: Styles): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.isBlank() -> i++
                FENCE.containsMatchIn(line) -> {
                    val fence = FENCE.find(line)!!.groupValues[1]
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith(fence)) code += lines[i++]
                    i++ // the closing fence, if any
                    out += MdBlock.Code(code.joinToString("\n"))
                }
                HEADING.matches(line) -> {
                    val m = HEADING.matchEntire(line)!!
                    out += MdBlock.Heading(m.groupValues[1].length, inline(m.groupValues[2], styles))
                    i++
                }
                RULE.matches(line) -> { out += MdBlock.Rule; i++ }
                QUOTE.matches(line) -> {
                    val inner = mutableListOf<String>()
                    while (i < lines.size && QUOTE.matches(lines[i])) inner += QUOTE.matchEntire(lines[i++])!!.groupValues[1]
                    out += MdBlock.Quote(blocks(inner, styles))
                }
                ITEM.matches(line) -> i = list(lines, i, styles, out)
                '|' in line && i + 1 < lines.size && TABLE_SEP.matches(lines[i + 1]) && '|' in lines[i + 1] -> {
                    val header = cells(line).map { inline(it, styles) }
                    i += 2
                    val rows = mutableListOf<List<AnnotatedString>>()
                    while (i < lines.size && lines[i].isNotBlank() && '|' in lines[i]) {
                        val row = cells(lines[i++]).map { inline(it, styles) }
                        rows += List(header.size) { row.getOrElse(it) { AnnotatedString("") } }
                    }
                    out += MdBlock.Table(header, rows)
                }
                else -> {
                    val para = mutableListOf<String>()
                    while (i < lines.size && lines[i].isNotBlank() && (para.isEmpty() || !startsBlock(lines[i]))) para += lines[i++].trim()
                    out += MdBlock.Para(inline(para.joinToString("\n"), styles))
                }
            }
        }
        return out
    }

    private fun startsBlock(line: String): Boolean =
        FENCE.containsMatchIn(line) || HEADING.matches(line) || RULE.matches(line) || QUOTE.matches(line) || ITEM.matches(line)

    /** Reads the list starting at [from] into [out]; returns the index after it. */
    private fun list(lines: List<String>, from: Int, styles: Styles, out: MutableList<MdBlock>): Int {
        val first = ITEM.matchEntire(lines[from])!!
        val indent = first.groupValues[1].length
        val ordered = first.groupValues[3].isNotEmpty()
        val items = mutableListOf<MutableList<String>>()
        var tight = true
        var i = from
        var blank = false
        while (i < lines.size) {
            val line = lines[i]
            val m = ITEM.matchEntire(line)
            if (m != null && m.groupValues[1].length == indent && m.groupValues[3].isNotEmpty() == ordered) {
                if (blank && items.isNotEmpty()) tight = false
                items += mutableListOf(m.groupValues[4])
                blank = false
            } else if (line.isBlank()) {
                blank = true
            } else if (line.length - line.trimStart().length > indent) {
                // An indented line belongs to the current item, nested lists included.
                if (blank) tight = false
                items.last() += line.drop(minOf(line.length - line.trimStart().length, indent + 2))
                blank = false
            } else if (!blank && !startsBlock(line)) {
                items.last() += line.trim()
            } else {
                break
            }
            i++
        }
        out += MdBlock.ListBlock(items.map { blocks(it, styles) }, first.groupValues[3].toIntOrNull()?.takeIf { ordered }, tight)
        return i
    }

    private fun cells(row: String): List<String> =
        row.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /** Inline markup: `code`, **bold**, *italic*, ~~strike~~, [text](url), <url>, and backslash escapes. */
    private fun inline(text: String, styles: Styles): AnnotatedString = buildAnnotatedString { appendInline(text, styles) }

    private fun AnnotatedString.Builder.appendInline(text: String, styles: Styles) {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val rest = text.substring(i)
            when {
                c == '\\' && i + 1 < text.length && !text[i + 1].isLetterOrDigit() -> { append(text[i + 1]); i += 2 }
                c == '`' && text.indexOf('`', i + 1) > i -> {
                    val end = text.indexOf('`', i + 1)
                    withStyle(styles.code) { append(text.substring(i + 1, end)) }
                    i = end + 1
                }
                (rest.startsWith("**") || rest.startsWith("__")) && text.indexOf(rest.take(2), i + 2) > i + 2 -> {
                    val end = text.indexOf(rest.take(2), i + 2)
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { appendInline(text.substring(i + 2, end), styles) }
                    i = end + 2
                }
                rest.startsWith("~~") && text.indexOf("~~", i + 2) > i + 2 -> {
                    val end = text.indexOf("~~", i + 2)
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { appendInline(text.substring(i + 2, end), styles) }
                    i = end + 2
                }
                (c == '*' || c == '_') && i + 1 < text.length && !text[i + 1].isWhitespace() &&
                    (c == '*' || i == 0 || !text[i - 1].isLetterOrDigit()) && text.indexOf(c, i + 1) > i + 1 -> {
                    val end = text.indexOf(c, i + 1)
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInline(text.substring(i + 1, end), styles) }
                    i = end + 1
                }
                c == '[' -> {
                    // The link text ends at the bracket that matches this one.
                    var depth = 0
                    var close = -1
                    for (j in i until text.length) {
                        if (text[j] == '[') depth++ else if (text[j] == ']' && --depth == 0) { close = j; break }
                    }
                    val end = if (close > i && text.startsWith("](", close)) text.indexOf(')', close + 2) else -1
                    if (end > close && close > i) {
                        val url = text.substring(close + 2, end).trim()
                        withLink(LinkAnnotation.Url(url, TextLinkStyles(styles.link))) { appendInline(text.substring(i + 1, close), styles) }
                        i = end + 1
                    } else { append(c); i++ }
                }
                c == '<' && (rest.startsWith("<http://") || rest.startsWith("<https://")) && text.indexOf('>', i) > i -> {
                    val end = text.indexOf('>', i)
                    val url = text.substring(i + 1, end)
                    withLink(LinkAnnotation.Url(url, TextLinkStyles(styles.link))) { append(url) }
                    i = end + 1
                }
                else -> { append(c); i++ }
            }
        }
    }
}
