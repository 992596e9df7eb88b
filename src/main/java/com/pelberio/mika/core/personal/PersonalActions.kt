/*
 * What the personal agent can do outside the chat: start, steer and stop background tasks, and
 * save to or read from long-term memory. Each call returns the text the model sees as the result
 * and throws when the action cannot be done.
 */
package com.pelberio.mika.core.personal

interface PersonalActions {
    /** Starts a background task for [goal] in the conversation [conversationId]. */
    fun start(conversationId: String, goal: String)

    /** Passes [instruction] to the running task of [conversationId]. */
    fun revise(conversationId: String, instruction: String): String

    /** Asks the running task of [conversationId] to stop. */
    fun cancel(conversationId: String): String

    /** Saves [text] to long-term memory; [quote] is the user's own words asking for it. */
    fun remember(text: String, quote: String): String

    /** The long-term memory as prompt text. */
    fun memory(): String
}
