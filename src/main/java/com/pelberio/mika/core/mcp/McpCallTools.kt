/*
 * Exposes native phone-call control as five named tools. Each tool's JSON Schema is built by one
 * shared schema function keyed on the tool name, and call checks incoming arguments by hand before
 * forwarding them to PhoneCallPort. Argument keys are first checked against a per-tool allow list,
 * and then each value is checked for type and length. A request that reaches the port has passed
 * both checks. The call_id taken by answer and hangup is expected to come from an earlier state
 * call.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.calls.parsePhoneCallTask
import com.pelberio.mika.core.calls.phoneCallTaskSchema
import com.pelberio.mika.core.tool.ArgError

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Native cellular call dial, state and control tools. */
class McpCallTools(private val calls: PhoneCallPort) {
    /**
     * The tool list is built once per instance. The companion constants name each tool and also
     * drive both schema and call, so a new tool needs an entry in all three places.
     */
    val tools: List<McpTaskTools.Tool> = listOf(
        McpTaskTools.Tool(
            STATE,
            "Read native cellular call status, the current call_id when available, available SIMs, and AI call readiness. Never returns API keys.",
            schema(STATE),
            true,
        ),
        McpTaskTools.Tool(
            DIAL,
            "Place one cellular call to a number explicitly requested by the user, using the phone's locally enabled AI calling feature. If the user gave an objective, include it as task, with their questions, background and limits when supplied. Carrier and Volcengine charges may apply. Never dial emergency, USSD or MMI codes. A submitted dial request is not proof of connection; follow mika_call_state. Never retry a dial after an uncertain response without checking state.",
            schema(DIAL),
            false,
        ),
        McpTaskTools.Tool(
            ANSWER,
            "Answer the ringing cellular call identified by call_id from mika_call_state with the phone's locally configured Volcengine AI assistant. Requires local opt-in and ready credentials. If the call changed, do not answer the replacement automatically.",
            schema(ANSWER),
            false,
        ),
        McpTaskTools.Tool(
            HANGUP,
            "Hang up the cellular call identified by call_id from mika_call_state. Use only at the user's request or under their agreed call policy. If the call changed, do not hang up the replacement automatically.",
            schema(HANGUP),
            false,
        ),
        McpTaskTools.Tool(
            TAKEOVER,
            "Stop AI audio and give the active call back to the handset without hanging up.",
            schema(TAKEOVER),
            false,
        ),
    )

    /**
     * Builds a closed object schema. Properties and required entries are added only for tools that
     * take arguments, so state and takeover get empty properties and an empty required list.
     * additionalProperties false rejects any other key.
     */
    private fun schema(name: String): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            if (name == DIAL) {
                // This bound applies to the raw string. call also requires at least three
                // characters after trimming.
                putJsonObject("number") { put("type", "string"); put("minLength", 3); put("maxLength", 32) }
                putJsonObject("sim_id") { put("type", "string"); put("description", "SIM id returned by mika_call_state; required when no unambiguous default exists.") }
                put("task", phoneCallTaskSchema)
            }
            if (name == ANSWER || name == HANGUP) {
                putJsonObject("call_id") {
                    put("type", "string"); put("minLength", 1); put("maxLength", 64)
                    put("description", "Exact call_id returned by mika_call_state for this call.")
                }
            }
        }
        putJsonArray("required") {
            if (name == DIAL) add("number")
            if (name == ANSWER || name == HANGUP) add("call_id")
        }
        put("additionalProperties", false)
    }

    /**
     * Keys are checked before the name is matched. So an unknown tool name given any argument
     * fails as an unexpected argument rather than as an unknown tool. State and takeover accept
     * only an empty argument object.
     */
    suspend fun call(name: String, args: JsonObject): JsonObject {
        val allowedKeys = when (name) { DIAL -> setOf("number", "sim_id", "task"); ANSWER, HANGUP -> setOf("call_id"); else -> emptySet() }
        if (args.keys.any { it !in allowedKeys }) throw McpTaskTools.ToolError("Unexpected call tool argument")
        return when (name) {
            TAKEOVER -> calls.takeover()
            DIAL -> {
                // Example: "  12 " is a string of length 5, within 32, but it trims to "12" of
                // length 2, so it is rejected. When a number passes, the untrimmed content is what
                // gets dialled.
                val number = (args["number"] as? JsonPrimitive)?.takeIf { it.isString && it.content.length <= 32 && it.content.trim().length >= 3 } ?: throw McpTaskTools.ToolError("number must be a phone number string")
                // An absent sim_id yields null, which is passed on as is. A present sim_id must be
                // a non-blank string of at most 200 characters, or the call fails.
                val simId = args["sim_id"]?.let { (it as? JsonPrimitive)?.takeIf { v -> v.isString && v.content.isNotBlank() && v.content.length <= 200 }?.content ?: throw McpTaskTools.ToolError("sim_id must be a SIM id from mika_call_state") }
                // A missing task is handed to parsePhoneCallTask as null. Its ArgError is rethrown
                // as a ToolError with the same message, or with a generic one when the message is
                // null.
                calls.dial(number.content, simId, try { parsePhoneCallTask(args["task"]) } catch (error: ArgError) { throw McpTaskTools.ToolError(error.message ?: "Invalid task") })
            }
            STATE -> calls.state()
            ANSWER, HANGUP -> {
                // The ID must be non-blank and at most 64 characters, matching the schema's
                // maxLength. The value is passed through untrimmed.
                val callId = (args["call_id"] as? JsonPrimitive)?.takeIf { it.isString && it.content.isNotBlank() && it.content.length <= 64 }?.content
                    ?: throw McpTaskTools.ToolError("call_id must be the ID returned by mika_call_state")
                if (name == ANSWER) calls.answer(callId) else calls.hangup(callId)
            }
            else -> throw McpTaskTools.ToolError("Unknown call tool")
        }
    }

    companion object {
        const val STATE = "mika_call_state"; const val DIAL = "mika_call_dial"; const val ANSWER = "mika_call_answer"; const val HANGUP = "mika_call_hangup"; const val TAKEOVER = "mika_call_takeover"
    }
}
