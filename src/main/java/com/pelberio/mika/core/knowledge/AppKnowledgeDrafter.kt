/*
 * Drafts app knowledge with a chat model: from what a run did in one app or site, it writes a
 * short markdown note, or revises the current one. A reply of NONE, a blank reply or one holding
 * a secret yields no draft.
 */
package com.pelberio.mika.core.knowledge

import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.skills.SkillDrafter

class AppKnowledgeDrafter(private val model: ChatModel) {

    /** The new text for the note [name], or null when the run taught nothing worth keeping. */
    suspend fun draft(name: String, goal: String, transcript: String, current: String?): String? {
        val prompt = buildString {
            append("App or site: ").append(name).append("\nTask: ").append(goal)
            append("\nWhat happened:\n").append(transcript.take(12_000))
            current?.let { append("\nCurrent note:\n").append(it) }
        }
        val reply = model.complete(SYSTEM, listOf(Message(Role.User, listOf(Part.Text(prompt)), Author.User)), emptyList())
        val text = SkillDrafter.stripFence(reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text })
        if (text.isBlank() || text.trim() == "NONE" || text.trim() == current?.trim()) return null
        return text.takeIf { SensitiveFilter.hit(it) == null }
    }

    private companion object {
        const val SYSTEM = "You keep short markdown notes on how to operate one app or site: where things are " +
            "and which steps work. Write the whole note (revise the current one when given) using only facts " +
            "the run showed. Never include personal data or secrets. Reply NONE when there is nothing to add."
    }
}
