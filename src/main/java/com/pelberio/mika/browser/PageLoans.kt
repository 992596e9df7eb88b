/*
 * Pages the user lends to a conversation: when the user asks Mika about the page they are
 * reading, the browser lends that tab to the conversation, and the run the question starts claims
 * it and works on it instead of opening a tab of its own. A loan serves one run at a time; a
 * loan given back is gone.
 */
package com.pelberio.mika.browser

class PageLoans<T> {
    /** [value] lent to [conversationId]; [runKey] is the run that claimed it, if one has. */
    class Loan<T>(val conversationId: String, val value: T) {
        @Volatile var runKey: String? = null
            internal set
    }

    private val loans = mutableMapOf<String, Loan<T>>()

    /** Lends [value] to [conversationId], replacing an earlier loan of it. */
    @Synchronized
    fun lend(conversationId: String, value: T): Loan<T> = Loan(conversationId, value).also { loans[conversationId] = it }

    /** The loan of [conversationId] for run [runKey]; null when there is none or another run holds it. */
    @Synchronized
    fun claim(conversationId: String, runKey: String): Loan<T>? {
        val loan = loans[conversationId] ?: return null
        if (loan.runKey != null && loan.runKey != runKey) return null
        loan.runKey = runKey
        return loan
    }

    /** Ends every loan of [value] (the tab closed). */
    @Synchronized
    fun recall(value: T) {
        loans.values.removeAll { it.value == value }
    }
}
