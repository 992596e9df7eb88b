/*
 * The remote-agent tool catalog of one owner. It lists the session catalog's tools and forwards
 * calls to it, with two additions: a successful hand_to_user waits on the phone until the user
 * hands back and reports how the handover ended, and a guard stop rotates the owner's session
 * (the reply then says session_rotated instead of session_will_rotate).
 */
package com.pelberio.mika.mcp

import com.pelberio.mika.core.mcp.McpSessionCatalog
import com.pelberio.mika.core.mcp.McpToolCatalog
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RemoteAgentCallCatalog(
    private val ownerId: String,
    private val host: RemoteAgentMcpHost,
    private val inner: McpSessionCatalog,
    private val handover: RemoteAgentHandover,
) : McpToolCatalog {
    override fun has(name: String) = inner.has(name)

    override fun definitions() = inner.definitions()

    override suspend fun call(name: String, arguments: JsonObject): JsonObject {
        val result = inner.call(name, arguments)
        if (result.flag("session_will_rotate")) {
            host.rotateAfterGuardStop(ownerId, result.text("guard_code"))
            return JsonObject(result - "session_will_rotate" + ("session_rotated" to JsonPrimitive(true)))
        }
        if (name == "hand_to_user" && result["ok"]?.jsonPrimitive?.booleanOrNull != false) {
            val reason = arguments.text("reason") ?: "user_takeover"
            val back = handover.handOver(reason, arguments.text("message") ?: reason)
            return JsonObject(
                result + ("hand_back" to JsonPrimitive(back.kind.wire)) +
                    (back.detail?.let { mapOf("hand_back_detail" to JsonPrimitive(it)) } ?: emptyMap()),
            )
        }
        return result
    }

    suspend fun close() = inner.close()

    private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull == true
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}
