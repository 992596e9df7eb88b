/*
 * Decides whether a line of call transcript ends the conversation, using anchored Chinese regular
 * expressions assembled from shared phrase fragments. A caller farewell is checked clause by
 * clause, in order. An assistant line counts as closing if it is such a farewell or if its last
 * clause is a settled ending. Both checks reject text that is empty, too long, or contains
 * question or quote marks.
 */
package com.pelberio.mika.calls

object CallFarewellPolicy {
    private const val COURTESY = "好(?:的|吧|啊)?|行(?:吧|啊)?|嗯{1,3}|那(?:好吧?)?|谢谢(?:你|您)?(?:啊|了)?|多谢|辛苦了"
    private const val GOODBYE = "(?:再见|拜拜)(?:啊|啦|了)?"
    private const val CLOSING_CONTEXT = "(?:那)?就(?:先)?这样吧|(?:我这边|我)?没(?:有)?别的事了|不打扰了|(?:改天|回头)再聊"
    private const val SELF_HANGUP = "(?:我(?:们|这边)?)(?:就)?(?:先)?挂(?:断)?(?:电话)?了(?:啊|啦|吧)?"
    private const val REQUEST_HANGUP = "(?:(?:麻烦|请)(?:你|您)?(?:帮我)?(?:先)?(?:挂断(?:电话)?(?:吧|了|一下)?|挂(?:一下)?电话(?:吧|了)?)" +
        "|(?:你|您)(?:可以|先)?挂(?:断)?(?:电话)?(?:了|吧|了吧)" +
        "|(?:可以|请)(?:直接)?结束(?:这次)?通话(?:了|吧)?" +
        "|(?:可以|请)(?:直接)?挂断(?:电话)?(?:了|吧)?" +
        "|挂(?:断)?电话吧|挂断吧|可以挂了)"
    private const val THANKS = "谢谢(?:你|您)?(?:啊|了)?|多谢|辛苦了"

    private val splitClause = Regex("[,，、。.!！；;]+")
    private val spaces = Regex("[ \\t\\r\\n　]+")
    /**
     * Every use is matches(), so a whole clause must be this: up to four courtesy words, then a
     * goodbye, a hang-up statement or a hang-up request, then optional thanks, e.g. 好的再见谢谢.
     */
    private val closing = Regex(
        "($COURTESY){0,4}(?:($GOODBYE){1,2}|$SELF_HANGUP|$REQUEST_HANGUP)($THANKS)?"
    )
    private val beforeClosing = Regex("($COURTESY)|($CLOSING_CONTEXT)")
    private val afterClosing = Regex("($THANKS)")

    // Any of these characters means the text is a question or quotes someone else.
    private val quoteOrQuestion = "?？\"'“”‘’「」『』《》〈〉＂＇"
    /**
     * Checked with containsMatchIn over the whole text, so a suggestion such as 可以说 anywhere
     * vetoes the settled-ending test.
     */
    private val reportedSpeech = Regex(
        "例如|比如|举例|示例|假如|假设|假设说|引用|原话" +
            "|(?:的|这)句(?:话)?" +
            "|(?:可以|可|建议|不妨|就|应该|请|要|试着|用来)" +
                "(?:先|直接|跟\\S{1,8}|对\\S{1,8}|这么|这样)?" +
                "(?:说|回答|回复|念)" +
            "|(?:他说|她说|对方说|他当时说|她当时说|转述|复述)[：:]?"
    )
    private val settledEnding = Regex(
        "(?:那|好|行)?(?:我们)?(?:就(?:先)?这样|先这样|(?:就|先)(?:到这里|聊到这里|说到这里))(?:吧|了)?" +
            "|(?:那)?(?:我)?(?:就)?(?:先)?不打扰(?:您|你)?了" +
            "|祝您(?:顺利|生活愉快)",
    )

    fun isAssistantClosing(text: String): Boolean {
        if (isExplicitCallerFarewell(text)) return true
        if (text.length !in 1..180) return false
        if (text.any { it in quoteOrQuestion }) return false
        val normalized = spaces.replace(text, "")
        if (reportedSpeech.containsMatchIn(normalized)) return false
        val clauses = splitClause.split(normalized)
        // Trailing punctuation leaves empty pieces, so the last non-empty clause is used; text
        // that is only punctuation has none and returns false.
        val lastClause = clauses.lastOrNull { it.isNotEmpty() } ?: return false
        return settledEnding.matches(lastClause)
    }

    fun isExplicitCallerFarewell(text: String): Boolean {
        if (text.length !in 1..100) return false
        if (text.any { it in quoteOrQuestion }) return false
        val clauses = splitClause.split(text)
            .map { spaces.replace(it, "") }
            .filter { it.isNotEmpty() }
        if (clauses.size !in 1..8) return false
        // Courtesy clauses may precede the farewell and thanks may follow it; anything else disqualifies.
        var foundClosing = false
        // Closing clauses may repeat; before the first one only courtesy or closing-context
        // clauses pass, after it only thanks, so 好的，再见，谢谢 passes but 再见，好的 fails.
        clauses.forEach { clause ->
            when {
                closing.matches(clause) -> foundClosing = true
                !foundClosing && beforeClosing.matches(clause) -> Unit
                foundClosing && afterClosing.matches(clause) -> Unit
                else -> return false
            }
        }
        return foundClosing
    }
}
