/*
 * A quick token count without a tokenizer: each CJK character counts as one token and every
 * other character as a quarter token, rounded up. clip cuts text to fit a token budget, keeping
 * the start and ending with a marker.
 */
package com.pelberio.mika.core.agent

object TokenEstimate {
    /** Estimated tokens in [text]. */
    fun of(text: String): Int {
        var cjk = 0
        var other = 0
        text.codePoints().forEach { if (isCjk(it)) cjk++ else other++ }
        return cjk + (other + 3) / 4
    }

    /**
     * [text] unchanged when it fits [maxTokens]; otherwise its longest prefix that fits together
     * with [marker], followed by [marker].
     */
    fun clip(text: String, maxTokens: Int, marker: String): String {
        if (of(text) <= maxTokens) return text
        val budget = maxTokens - of(marker)
        var cjk = 0
        var other = 0
        var end = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isCjk(cp)) cjk++ else other++
            if (cjk + (other + 3) / 4 > budget) break
            i += Character.charCount(cp)
            end = i
        }
        return text.substring(0, end) + marker
    }

    private fun isCjk(cp: Int): Boolean = when (Character.UnicodeScript.of(cp)) {
        Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> true
        else -> false
    }
}
