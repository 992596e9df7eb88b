/*
 * What a run the user stopped had done by then, in one or two sentences, so the next turn can
 * pick up from it. worthSaying tells whether there is anything at all; plain lists the recorded
 * activities without a model; summarize asks the fast model (the strong one when the fast one
 * fails) and falls back to plain.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.record.RunEvent
import kotlinx.coroutines.CancellationException

/** 中途停止时的进度摘要。 */
class StopSummary(private val fast: ChatModel, private val strong: ChatModel) {
    suspend fun summarize(
        goal: String,
        events: List<RunEvent>,
        draft: String?,
        labels: (String) -> String,
        appName: (String) -> String,
    ): String? {
        if (!worthSaying(events, draft)) return null
        val done = plain(goal, events, null, labels, appName)
        val text = done + draft?.takeIf { it.isNotBlank() }?.let { "\nUnfinished reply: $it" }.orEmpty()
        val ask = Message(Role.User, listOf(Part.Text(text)), Author.Mika)
        for (model in listOf(fast, strong).distinct()) {
            val reply = try {
                model.complete(PROMPT, listOf(ask), emptyList()).parts
                    .filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                ""
            }
            if (reply.isNotEmpty()) return reply
        }
        return done
    }

    companion object {
        private val PROMPT = """
            The user stopped a task partway. From the task and the steps done so far, say in one
            or two short sentences, in the user's language, what had been done before the stop.
        """.trimIndent()

        /** Whether there is anything to say: an activity was recorded or a draft was written. */
        fun worthSaying(events: List<RunEvent>, draft: String?): Boolean =
            events.any { it is RunEvent.Activity } || !draft.isNullOrBlank()

        /** The task and its recorded steps, one per line, without a model. */
        fun plain(
            goal: String,
            activities: List<RunEvent>,
            contributions: List<String>?,
            labels: (String) -> String,
            appName: (String) -> String,
        ): String {
            val steps = activities.filterIsInstance<RunEvent.Activity>().map { a ->
                val target = a.target?.let { t -> if (t.contains('.') && !t.contains(' ')) appName(t) else t }
                listOfNotNull(labels(a.label), target).joinToString(" ") + if (a.failed) " ✗" else ""
            }
            return (listOf("Task: $goal") + steps.map { "- $it" } + contributions.orEmpty().map { "- $it" })
                .joinToString("\n")
        }
    }
}
