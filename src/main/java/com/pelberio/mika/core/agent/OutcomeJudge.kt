/*
 * Asks a model whether a run's answer really did the task: done, partly done or not possible,
 * with a one-line reason. The first model is tried first and the second only if it fails; when
 * neither gives a usable verdict the outcome is Unknown.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 结果评判器。 */
class OutcomeJudge(private val first: ChatModel, private val second: ChatModel) {
    suspend fun judge(task: String, answer: String, priorTurns: List<Turn>): JudgedOutcome {
        val context = Conversation.context(priorTurns)
        val ask = Message(Role.User, listOf(Part.Text("Task: $task\n\nFinal answer: $answer")), Author.Mika)
        val messages = listOfNotNull(context, ask)
        for (model in listOf(first, second).distinct()) {
            val verdict = try {
                parse(model.complete(PROMPT, messages, emptyList()).parts.filterIsInstance<Part.Text>().joinToString("") { it.text })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (verdict != null) return verdict
        }
        return JudgedOutcome(RunOutcome.Unknown)
    }

    private fun parse(text: String): JudgedOutcome? {
        val json = text.substringAfter('{', "").substringBeforeLast('}', "").takeIf { it.isNotEmpty() } ?: return null
        val o = runCatching { Json.parseToJsonElement("{$json}").jsonObject }.getOrNull() ?: return null
        val wire = o["result"]?.jsonPrimitive?.content
        val outcome = RunOutcome.entries.firstOrNull { it.wire == wire && it != RunOutcome.Unknown } ?: return null
        return JudgedOutcome(outcome, o["reason"]?.jsonPrimitive?.content)
    }

    private companion object {
        val PROMPT = """
            You judge whether an assistant's final answer fulfils the user's task. Reply with JSON
            only: {"result": "done" | "partial" | "not_possible", "reason": "one short sentence"}.
        """.trimIndent()
    }
}
