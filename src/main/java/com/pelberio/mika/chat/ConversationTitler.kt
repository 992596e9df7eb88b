/*
 * Gives an untitled conversation a title from its first goal: the first of the given models (the
 * light one comes first) that answers with a usable short title names it, and when none does, the
 * goal's own first line does. Machine lines (attachments, shared screen, quote, attached page) are
 * left out of both.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.userscreen.UserScreenMessage
import java.util.concurrent.CancellationException

object ConversationTitler {
    /** Longest title kept, in characters (code points). */
    private const val MAX = 24

    private const val SYSTEM =
        "Write a short title (at most $MAX characters) for a conversation that starts with the user's " +
            "request below. Use the request's language. Reply with the title only: no quotes, no " +
            "punctuation at the end, no explanation."

    /**
     * Titles [conversationId] from [goal] unless it already has a title or earlier turns. [models]
     * is asked only when a title is needed.
     */
    suspend fun ensure(store: ConversationStore, conversationId: String, goal: String, models: () -> List<ChatModel>) {
        if (store.title(conversationId) != null || store.turns(conversationId).isNotEmpty()) return
        val words = words(goal)
        if (words.isEmpty()) return
        val title = models().firstNotNullOfOrNull { ask(it, words) } ?: fit(words.lineSequence().first { it.isNotBlank() })
        // A title set meanwhile (by the user or another run) wins.
        if (store.title(conversationId) == null) store.rename(conversationId, title)
    }

    private suspend fun ask(model: ChatModel, words: String): String? = try {
        val reply = model.complete(SYSTEM, listOf(Message(Role.User, listOf(Part.Text(words)), Author.User)), emptyList())
        reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            .lineSequence().firstOrNull { it.isNotBlank() }
            ?.trim()?.trim('"', '\'', '“', '”', '「', '」', '《', '》')?.trimEnd('.', '。')
            ?.takeIf { it.isNotBlank() }?.let(::fit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** The goal without its machine lines, trimmed. */
    private fun words(goal: String): String =
        AttachmentLines.words(UserScreenMessage.parse(QuoteMessage.words(AttachedPage.words(goal))).words).trim()

    private fun fit(text: String): String {
        val trimmed = text.trim()
        if (trimmed.codePointCount(0, trimmed.length) <= MAX) return trimmed
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, MAX - 1)).trimEnd() + "…"
    }
}
