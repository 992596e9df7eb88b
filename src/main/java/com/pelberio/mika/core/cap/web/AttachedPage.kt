/*
 * A message that carries the page the user was reading in the browser: compose puts a header
 * line with the page's title and URL in front of the user's words, parse splits such a message
 * back into the page and the words, and words keeps only the user's own words.
 */
package com.pelberio.mika.core.cap.web

/** 附带网页的消息的拼装与拆解。 */
object AttachedPage {
    private const val PREFIX = "Page: "
    private val HEADER = Regex("""^Page: (.*) <(\S+)>$""")

    /** The attached page. */
    data class Page(val title: String, val url: String)

    data class Parsed(val page: Page?, val words: String)

    fun compose(page: Page?, words: String): String {
        if (page == null) return words
        val title = page.title.lineSequence().firstOrNull().orEmpty().trim()
        return "$PREFIX$title <${page.url}>\n\n$words"
    }

    fun parse(text: String): Parsed {
        val first = text.substringBefore('\n')
        val m = HEADER.matchEntire(first) ?: return Parsed(null, text)
        val words = text.substringAfter('\n', "").trimStart('\n')
        return Parsed(Page(m.groupValues[1], m.groupValues[2]), words)
    }

    fun words(text: String): String = parse(text).words
}
