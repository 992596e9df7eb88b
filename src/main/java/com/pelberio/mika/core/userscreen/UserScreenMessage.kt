/*
 * Encodes a shared screen into a user message as one trailing machine-readable line and recovers
 * it again: compose builds the text, parse splits it into the screen id and the words, and has
 * tells whether a message carries a screen. Builder and parser share PREFIX and LINE.
 */
package com.pelberio.mika.core.userscreen

/**
 * A message that shares a screen ends with the line `Screen id: <id>` after its words. A message
 * without that line is all words.
 */
object UserScreenMessage {
    private const val PREFIX = "Screen id: "
    private val LINE = Regex("""^$PREFIX([A-Za-z0-9_-]{1,64})$""")

    /** The words first, then the screen line; empty words leave no blank line. */
    fun compose(id: String, words: String): String =
        (listOf(words).filter(String::isNotEmpty) + "$PREFIX$id").joinToString("\n")

    /** True when [text] has a screen line. */
    fun has(text: String?): Boolean =
        text != null && text.lines().any { LINE.matches(it.trim()) }

    /** Splits off the screen line; the last one wins when there are several. */
    fun parse(text: String): Parsed {
        var id: String? = null
        val rest = mutableListOf<String>()
        for (line in text.lines()) {
            val m = LINE.matchEntire(line.trim())
            if (m != null) id = m.groupValues[1] else rest += line
        }
        return if (id == null) Parsed(null, text.trim()) else Parsed(id, rest.joinToString("\n").trim())
    }

    /** A message taken apart: the shared screen's id, if any, and the words. */
    data class Parsed(val id: String?, val words: String) {
        val hasScreen: Boolean get() = id != null
    }
}
