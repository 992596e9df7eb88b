/*
 * A message that quotes an earlier one. compose puts the quote in front of the user's words as
 * "> " lines under a header naming who was quoted; parse splits such a message back into the
 * quote and the words, and words keeps only the user's own words.
 */
package com.pelberio.mika.core.agent

/** 引用消息的拼装与拆解。 */
object QuoteMessage {
    /** Who wrote the quoted text. */
    enum class From(val header: String) { User("引用我:"), Mika("引用 Mika:") }

    data class Quote(val from: From, val text: String)

    data class Parsed(val quote: Quote?, val words: String)

    fun compose(quote: Quote?, words: String): String {
        if (quote == null) return words
        val quoted = quote.text.lines().joinToString("\n") { "> $it" }
        return "${quote.from.header}\n$quoted\n\n$words"
    }

    fun parse(text: String): Parsed {
        val from = From.entries.firstOrNull { text.startsWith(it.header + "\n") } ?: return Parsed(null, text)
        val lines = text.removePrefix(from.header + "\n").lines()
        val quoted = lines.takeWhile { it.startsWith("> ") }
        // A header without quoted lines is not a quote.
        if (quoted.isEmpty()) return Parsed(null, text)
        val words = lines.drop(quoted.size).joinToString("\n").trimStart('\n')
        return Parsed(Quote(from, quoted.joinToString("\n") { it.removePrefix("> ") }), words)
    }

    fun words(text: String): String = parse(text).words
}
