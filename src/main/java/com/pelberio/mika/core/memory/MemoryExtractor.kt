/*
 * Finds memories worth keeping in what the user said during a run, with a chat model. Each line
 * of the reply is "kind | content | quote"; lines with an unknown kind, a quote the user never
 * said or a secret are dropped.
 */
package com.pelberio.mika.core.memory

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

class MemoryExtractor(private val model: ChatModel) {

    /** One proposed memory and the user's words it rests on. */
    data class Candidate(val kind: MemoryKind, val content: String, val quote: String)

    suspend fun extract(utterances: UserUtterances, known: List<MemoryItem>): List<Candidate> {
        if (utterances.all.isEmpty()) return emptyList()
        val prompt = buildString {
            append("User messages:\n")
            utterances.all.forEach { append("- ").append(it).append('\n') }
            append("Already remembered:\n")
            known.forEach { append("- ").append(it.content).append('\n') }
        }
        val reply = model.complete(SYSTEM, listOf(Message(Role.User, listOf(Part.Text(prompt)), Author.User)), emptyList())
        return reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.lines().mapNotNull { line ->
            val cells = line.split('|').map { it.trim() }
            if (cells.size < 3) return@mapNotNull null
            val kind = MemoryKind.entries.firstOrNull { it.name == cells[0] } ?: return@mapNotNull null
            val (content, quote) = cells[1] to cells[2]
            if (content.isEmpty() || utterances.matchingCurrentMessages(quote).isEmpty()) return@mapNotNull null
            if (SensitiveFilter.hit(content) != null || known.any { it.content == content }) return@mapNotNull null
            Candidate(kind, content, quote)
        }
    }

    private companion object {
        const val SYSTEM = "Find lasting facts about the user, their preferences and procedures they want followed, " +
            "stated by the user in these messages. One per line as: fact|preference|procedure | short content | " +
            "exact quote of the user's words. Skip anything already remembered, temporary or secret. Reply nothing when none."
    }
}
