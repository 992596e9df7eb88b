/*
 * The REST-style task API under /api/v1, the plain-HTTP twin of the MCP task tools:
 *   GET  /api/v1                          server info and which optional parts are on
 *   GET  /api/v1/tasks?limit=             recent tasks, newest first
 *   POST /api/v1/tasks                    {goal, conversation?, request_id?} starts a task
 *   GET  /api/v1/tasks/{id}               task status
 *   GET  /api/v1/tasks/{id}/wait?timeout_s=   waits for a change
 *   POST /api/v1/tasks/{id}/answer|steer  {text}
 *   POST /api/v1/tasks/{id}/cancel
 *   GET  /api/v1/tasks/{id}/record        the exported run record
 *   GET  /api/v1/device, POST /api/v1/device/wake|unlock      when device access is given
 *   GET  /api/v1/conversations[/{c}[/runs/{run}[/spans/{span}]]]?offset=&limit=   when history is
 * Task rules live in RemoteTaskService; errors are JSON {"error": {"code", "message"}}.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 远程任务 HTTP API。 */
class RemoteTaskApi(
    private val service: RemoteTaskService,
    private val serverVersion: String,
    private val device: DeviceAccess?,
    private val history: RemoteHistory?,
) {
    /**
     * Strips the "/api/v1" prefix, splits the rest into non-empty segments and routes on the first
     * one. For example, "/api/v1/tasks/abc/wait" becomes ["tasks", "abc", "wait"]. Refusals are
     * turned into JSON error responses here, so the handlers below can simply throw.
     */
    fun handle(req: HttpRequest): HttpResponse {
        // Trimming and filtering make "/api/v1", "/api/v1/" and "/api/v1//" all give an empty
        // list, which is answered with the server info.
        val parts = req.path.removePrefix("/api/v1").trim('/').split('/').filter { it.isNotEmpty() }
        return try {
            when (parts.firstOrNull()) {
                null -> only(req, "GET") { ok(info()) }
                "tasks" -> tasks(req, parts.drop(1))
                "device" -> device(req, parts.drop(1))
                "conversations" -> conversations(req, parts.drop(1))
                else -> notFound()
            }
        } catch (e: RemoteTaskError) {
            // The when is exhaustive over the sealed RemoteTaskError, so adding a new subclass
            // will not compile until it gets a status and code here. 404 means the thing is
            // missing, 409 means the task's current state forbids the call, and 400 means the
            // input is invalid.
            when (e) {
                is RemoteTaskError.NoSuchTask -> error(404, "no_such_task", e.message ?: "")
                is RemoteTaskError.NoSuchRecord -> error(404, "no_such_record", e.message ?: "")
                is RemoteTaskError.BadConversation -> error(400, "bad_conversation", e.message ?: "")
                is RemoteTaskError.NeedsPhone -> error(409, "needs_phone", e.message ?: "")
                is RemoteTaskError.QuestionClosed -> error(409, "question_closed", e.message ?: "")
                is RemoteTaskError.General -> error(400, "rejected", e.message ?: "")
            }
        } catch (e: BadRequest) {
            // Thrown by body, text and int when the request itself is malformed, before any task
            // rule runs.
            error(400, "bad_request", e.message ?: "")
        } catch (e: IOException) {
            // Any IOException that escapes a handler becomes 503, and gets a fallback message when
            // the exception has none.
            error(503, "unavailable", e.message ?: "History could not be read")
        }
    }

    private fun info() = buildJsonObject {
        put("server", "mika")
        put("version", serverVersion)
        put("device", device != null)
        // History counts as on only when the source exists and is enabled, the same test
        // conversations uses to gate its routes.
        put("history", history?.enabled == true)
    }

    /**
     * With no further segments this is the task collection. Otherwise rest[0] is the task id and
     * rest[1], if present, selects the action.
     */
    private fun tasks(req: HttpRequest, rest: List<String>): HttpResponse {
        if (rest.isEmpty()) return when (req.method) {
            "GET" -> ok(buildJsonObject {
                put("tasks", buildJsonArray {
                    // Defaults to 10 when limit is absent; the service clamps it to 1..50.
                    service.list(int(req, "limit") ?: DEFAULT_LIST).forEach { add(RemoteStatus.describe(it)) }
                })
            })
            "POST" -> {
                val body = body(req)
                // A missing goal is passed on as "", so the service rejects it as empty (400
                // "rejected") and it never reaches the BadRequest path.
                ok(RemoteStatus.describe(service.start(text(body, "goal") ?: "", text(body, "conversation"),
                    text(body, "request_id"))))
            }
            else -> notAllowed()
        }
        val id = rest[0]
        return when (rest.getOrNull(1)) {
            null -> only(req, "GET") { ok(RemoteStatus.describe(service.get(id))) }
            "wait" -> only(req, "GET") {
                // runBlocking holds the handling thread for the whole wait: 30 s by default and at
                // most 50 s after the service clamps it.
                val result = runBlocking { service.wait(id, int(req, "timeout_s") ?: DEFAULT_WAIT_S) }
                ok(buildJsonObject {
                    // Copies the task description and adds "changed". This is false when the task
                    // had already finished or the timeout ran out with no change.
                    RemoteStatus.describe(result.task).forEach { (k, v) -> put(k, v) }
                    put("changed", result.changed)
                })
            }
            "cancel" -> only(req, "POST") {
                val result = service.cancel(id)
                ok(buildJsonObject {
                    put("task_id", result.taskId); put("cancelled", result.accepted)
                    // Status is left out when the task can no longer be found after the cancel
                    // request.
                    result.status?.let { put("status", it) }
                })
            }
            "answer" -> only(req, "POST") {
                ok(buildJsonObject {
                    // Reaching this line means the service accepted the answer. Any refusal has
                    // already been thrown, so accepted is always true here.
                    put("task_id", service.answer(id, text(body(req), "text") ?: "")); put("accepted", true)
                })
            }
            "steer" -> only(req, "POST") {
                val result = service.steer(id, text(body(req), "text") ?: "")
                ok(buildJsonObject {
                    // Accepted only means the text was queued; the returned message_id is how the
                    // steer can be followed in the task's steers list.
                    put("task_id", result.taskId); put("message_id", result.messageId); put("accepted", true)
                })
            }
            "record" -> only(req, "GET") { ok(service.record(id)) }
            else -> notFound()
        }
    }

    private fun device(req: HttpRequest, rest: List<String>): HttpResponse {
        // With no device access the whole branch answers 404, so these endpoints appear not to
        // exist rather than being forbidden.
        val d = device ?: return error(404, "not_found", "Device access is off for this connection")
        return when (rest.singleOrNull()) {
            // singleOrNull gives null both for no segments and for two or more. The isEmpty check
            // keeps "/device/a/b" from being treated as "/device".
            null -> if (rest.isEmpty()) only(req, "GET") { ok(runBlocking { d.state() }.toJson()) } else notFound()
            "wake" -> only(req, "POST") { ok(runBlocking { d.wake() }.toJson()) }
            "unlock" -> only(req, "POST") { ok(runBlocking { d.unlock() }.toJson()) }
            else -> notFound()
        }
    }

    private fun conversations(req: HttpRequest, rest: List<String>): HttpResponse {
        val h = history?.takeIf { it.enabled } ?: return error(404, "not_found", "History access is off")
        if (req.method != "GET") return notAllowed()
        // Out-of-range values are clamped, not rejected: offset -5 becomes 0, limit 500 becomes
        // 100 and limit 0 becomes 1.
        val offset = (int(req, "offset") ?: 0).coerceAtLeast(0)
        val limit = (int(req, "limit") ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)
        // The segment count selects the level: 0 lists conversations, 1 lists a conversation's
        // turns, 3 is a run and 5 is a span body. Any other shape returns 404 straight from inside
        // the when.
        val page: JsonObject? = when {
            rest.isEmpty() -> h.conversations(offset, limit)
            rest.size == 1 -> h.turns(rest[0], offset, limit)
            rest.size == 3 && rest[1] == "runs" -> h.run(rest[0], rest[2], offset, limit)
            rest.size == 5 && rest[1] == "runs" && rest[3] == "spans" -> h.body(rest[0], rest[2], rest[4], offset, limit)
            else -> return notFound()
        }
        // The history source returns null for an unknown conversation, run or span id, which
        // becomes a 404.
        return page?.let(::ok) ?: error(404, "not_found", "No such conversation, run or span")
    }

    private class BadRequest(message: String) : Exception(message)

    private inline fun only(req: HttpRequest, method: String, block: () -> HttpResponse): HttpResponse =
        if (req.method == method) block() else notAllowed()

    private fun body(req: HttpRequest): JsonObject = try {
        /**
         * A blank body is treated as "{}", so POST routes without a body fall through to
         * missing-field handling. Unparsable JSON, or a JSON value that is not an object such as
         * "[1]", ends in BadRequest.
         */
        Json.parseToJsonElement(req.body.ifBlank { "{}" }) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: throw BadRequest("Body must be a JSON object")

    /** A string field; null when missing or JSON null, an error for any other type. */
    private fun text(body: JsonObject, key: String): String? {
        val v = body[key]
        if (v == null || v == JsonNull) return null
        // Unquoted primitives such as 5 or true fail isString and are rejected rather than
        // converted to text.
        if (v !is JsonPrimitive || !v.isString) throw BadRequest("$key must be a string")
        return v.content
    }

    /**
     * An absent parameter gives null so the caller's default applies. A present but non-numeric
     * one such as "limit=abc" is a 400.
     */
    private fun int(req: HttpRequest, key: String): Int? =
        req.query[key]?.let { it.toIntOrNull() ?: throw BadRequest("$key must be an integer") }

    private fun ok(body: JsonObject) = HttpResponse.json(200, body)
    private fun notFound() = error(404, "not_found", "No such endpoint")
    private fun notAllowed() = error(405, "method_not_allowed", "Method not allowed here")

    companion object {
        private const val DEFAULT_LIST = 10
        private const val DEFAULT_WAIT_S = 30
        private const val DEFAULT_PAGE = 20
        private const val MAX_PAGE = 100

        // The one error shape used by every route, e.g. {"error": {"code": "not_found", "message":
        // "No such endpoint"}}.
        fun error(status: Int, code: String, message: String): HttpResponse = HttpResponse.json(status, buildJsonObject {
            putJsonObject("error") { put("code", code); put("message", message) }
        })
    }
}
