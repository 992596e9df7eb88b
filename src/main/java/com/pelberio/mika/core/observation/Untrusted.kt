/*
 * Marks text that came from a screen, page or other outside source before it goes into a tool
 * result, so the model reads it as data and not as instructions. Any copy of the closing marker
 * inside the text is defused so the content cannot end the block early.
 */
package com.pelberio.mika.core.observation

object Untrusted {
    private const val OPEN = "<untrusted>"
    private const val CLOSE = "</untrusted>"

    fun wrap(text: String): String = OPEN + text.replace(CLOSE, "</ untrusted>") + CLOSE
}
