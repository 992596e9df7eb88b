/*
 * Encodes attachments into a user message as trailing machine-readable lines and recovers them
 * again: compose and composeBytes build the text, parse splits it back into files and words, and
 * words keeps only the words. Builder and parser share PREFIX and LINE, so any change to line must
 * keep LINE matching what it produces.
 */
package com.pelberio.mika.core.agent

import java.util.Locale

/**
 * 把附件路径编进用户消息的纯文本里。
 *
 * 每个附件一行机读行 `附件:/workspace/xxx(<大小>)`，排在正文之后。造行只走 [line]，解析只走 [parse]。
 * 不带任何机读行的消息，整段就是正文。
 */
object AttachmentLines {
    /** 机读行前缀，造行与解析行共用。 */
    private const val PREFIX = "附件:"
    /**
     * Requires the path to start with /workspace/ and the size to be a number, optionally with
     * decimals, followed by B, KB or MB. The greedy path group backtracks to the last "(size)", so
     * paths containing parentheses still match.
     */
    private val LINE = Regex("""^$PREFIX(/workspace/.+)\((\d+(?:\.\d+)? (?:B|KB|MB))\)$""")

    /** 人类可读体量。 */
    fun sizeLabel(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // Rounds to the nearest KB, for example 1536 bytes gives (1536 + 512) / 1024 = 2 KB.
        bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
        else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** 同 [compose]，但体量由原始字节数算出。 */
    fun composeBytes(text: String, files: List<Pair<String, Long>>): String =
        compose(text, files.map { (path, bytes) -> path to sizeLabel(bytes) })

    /** 造单条机读行。 */
    fun line(path: String, size: String): String = "$PREFIX$path($size)"

    /**
     * 组装:正文在前、附件行在后，以换行连接;空正文不留(纯附件消息不会出一个孤零零的空行)。
     */
    fun compose(text: String, files: List<Pair<String, String>>): String =
        (listOf(text).filter(String::isNotEmpty) + files.map { (path, size) -> line(path, size) })
            .joinToString("\n")

    /**
     * 消息 → 附件列表 + 正文。与 [compose] 对称;无机读行的消息返回 files 为空、words 为去掉首尾空白的原文。
     */
    fun parse(text: String): Parsed {
        val files = mutableListOf<Pair<String, String>>()  // 路径 → 大小标签
        val rest = mutableListOf<String>()
        for (line in text.lines()) {
            // Lines are trimmed only for matching, so indented attachment lines still count while
            // body lines keep their spacing.
            val m = LINE.matchEntire(line.trim())
            if (m != null) files += m.groupValues[1] to m.groupValues[2] else rest += line
        }
        // With no attachment lines the result is the trimmed original, which is why words returns
        // the raw text in that case.
        return if (files.isEmpty()) Parsed(emptyList(), text.trim())
        else Parsed(files, rest.joinToString("\n").trim())
    }

    /**
     * 只要正文:去掉机读行。无机读行的消息原样回来。
     */
    fun words(text: String): String = parse(text).let { if (it.files.isEmpty()) text else it.words }

    /** 消息拆解结果:附件(路径 → 大小标签)+ 正文。 */
    data class Parsed(val files: List<Pair<String, String>>, val words: String)
}
