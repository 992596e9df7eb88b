/*
 * The brief an AI call carries: what the call should achieve, the questions it must ask, the
 * background it may use and the limits it must keep. phoneCallTaskSchema describes it to models and
 * MCP clients, and parsePhoneCallTask reads it back from tool arguments with the same limits,
 * rejecting anything else with ArgError.
 */
package com.pelberio.mika.core.calls

import com.pelberio.mika.core.tool.ArgError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 一次 AI 通话的任务说明。 */
data class PhoneCallTask(
    val goal: String,
    val questions: List<String> = emptyList(),
    val context: String = "",
    val constraints: String = "",
)

private const val MAX_GOAL = 500
private const val MAX_TEXT = 1000
private const val MAX_QUESTIONS = 10
private const val MAX_QUESTION = 200

/** JSON Schema of the optional `task` argument of a dial. */
val phoneCallTaskSchema: JsonObject = buildJsonObject {
    put("type", "object")
    put("description", "What the AI should achieve on this call, only as far as the user asked.")
    putJsonObject("properties") {
        putJsonObject("goal") {
            put("type", "string"); put("minLength", 1); put("maxLength", MAX_GOAL)
            put("description", "The outcome the call should reach.")
        }
        putJsonObject("questions") {
            put("type", "array"); put("maxItems", MAX_QUESTIONS)
            putJsonObject("items") { put("type", "string"); put("minLength", 1); put("maxLength", MAX_QUESTION) }
            put("description", "Questions that must be asked, in order.")
        }
        putJsonObject("context") {
            put("type", "string"); put("maxLength", MAX_TEXT)
            put("description", "Background the AI may share on the call.")
        }
        putJsonObject("constraints") {
            put("type", "string"); put("maxLength", MAX_TEXT)
            put("description", "Limits the AI must keep, such as what not to agree to.")
        }
    }
    putJsonArray("required") { add("goal") }
    put("additionalProperties", false)
}

/**
 * Reads a `task` argument. A missing or JSON-null value gives null; anything not matching
 * [phoneCallTaskSchema] throws [ArgError]. Strings are trimmed.
 */
fun parsePhoneCallTask(value: JsonElement?): PhoneCallTask? {
    if (value == null || value is JsonNull) return null
    val o = value as? JsonObject ?: throw ArgError("task", "must be an object")
    o.keys.firstOrNull { it !in setOf("goal", "questions", "context", "constraints") }
        ?.let { throw ArgError("task.$it", "is not a task field") }
    val goal = text(o, "goal", MAX_GOAL) ?: ""
    if (goal.isEmpty()) throw ArgError("task.goal", "is required")
    val questions = when (val q = o["questions"]) {
        null, JsonNull -> emptyList()
        is JsonArray -> {
            if (q.size > MAX_QUESTIONS) throw ArgError("task.questions", "at most $MAX_QUESTIONS")
            q.map { item ->
                val s = (item as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                    ?: throw ArgError("task.questions", "must be strings")
                if (s.isEmpty() || s.length > MAX_QUESTION) {
                    throw ArgError("task.questions", "each must be 1-$MAX_QUESTION characters")
                }
                s
            }
        }
        else -> throw ArgError("task.questions", "must be an array of strings")
    }
    return PhoneCallTask(
        goal = goal,
        questions = questions,
        context = text(o, "context", MAX_TEXT) ?: "",
        constraints = text(o, "constraints", MAX_TEXT) ?: "",
    )
}

private fun text(o: JsonObject, key: String, max: Int): String? {
    val v = o[key] ?: return null
    if (v is JsonNull) return null
    val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
        ?: throw ArgError("task.$key", "must be a string")
    if (s.length > max) throw ArgError("task.$key", "at most $max characters")
    return s
}
