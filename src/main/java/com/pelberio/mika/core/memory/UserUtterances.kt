/*
 * What the user actually said, so memory edits can be tied to the user's own words.
 * matchingCurrentMessages finds the current messages that contain a quote, ignoring case and
 * whitespace differences; unsupportedSpecifics lists numbers, e-mail addresses, links and
 * @handles in a text that the quote does not contain.
 */
package com.pelberio.mika.core.memory

/**
 * [all] is every user message of the conversation; [current] the messages of the turn being run.
 */
class UserUtterances(
    val all: List<String>,
    private val current: List<String>,
) {
    /** The current messages containing [quote]; empty for a blank quote. */
    fun matchingCurrentMessages(quote: String): List<String> {
        val q = norm(quote)
        if (q.isEmpty()) return emptyList()
        return current.filter { norm(it).contains(q) }
    }

    /** The specifics of [text] that do not appear in [quote]. */
    fun unsupportedSpecifics(text: String, quote: String): List<String> {
        val q = norm(quote)
        return SPECIFIC.findAll(text).map { it.value }.filter { norm(it) !in q }.distinct().toList()
    }

    private fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), "")

    private companion object {
        val SPECIFIC = Regex("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+|https?://\\S+|@\\w+|\\d+(?:[.:/-]\\d+)*")
    }
}
