/*
 * Reads the YAML-like header between two --- lines at the top of a skill or guide markdown.
 * Each "key: value" line becomes an entry; [a, "b"] becomes a list of strings and a quoted value
 * loses its quotes. Text without such a header parses to an empty map and the whole text.
 */
package com.pelberio.mika.core.knowledge

/**
 * Minimal front-matter parser.
 */
object FrontMatter {

    /** The header fields (String or List<String>) and the body after the closing ---. */
    fun parse(markdown: String): Pair<Map<String, Any>, String> {
        val lines = markdown.replace("\r\n", "\n").split('\n')
        if (lines.firstOrNull()?.trim() != "---") return emptyMap<String, Any>() to markdown
        val end = (1 until lines.size).firstOrNull { lines[it].trim() == "---" }
            ?: return emptyMap<String, Any>() to markdown
        val head = LinkedHashMap<String, Any>()
        for (line in lines.subList(1, end)) {
            val colon = line.indexOf(':')
            if (colon <= 0 || line.startsWith(" ") || line.startsWith("#")) continue
            head[line.substring(0, colon).trim()] = value(line.substring(colon + 1).trim())
        }
        return head to lines.drop(end + 1).joinToString("\n")
    }

    private fun value(raw: String): Any =
        if (raw.startsWith("[") && raw.endsWith("]")) {
            raw.substring(1, raw.length - 1).split(',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }
        } else {
            unquote(raw)
        }

    private fun unquote(s: String): String = when {
        s.length >= 2 && s.startsWith("\"") && s.endsWith("\"") ->
            s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        s.length >= 2 && s.startsWith("'") && s.endsWith("'") -> s.substring(1, s.length - 1).replace("''", "'")
        else -> s
    }
}
