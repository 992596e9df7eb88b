/*
 * Exposes remote-task handling on this phone as MCP tools, turning JSON tool arguments into calls
 * on a RemoteTaskService and its results back into JSON objects. The tools list is the single
 * source for both definitions() and call(), so a tool added there is advertised and dispatched the
 * same way. Device and call tools are appended only when their ports are supplied, and unknown
 * names fall through to them before failing. Argument parsing rejects wrongly typed values with
 * ToolError, and RemoteTaskError from the service is turned into a ToolError with a caller-facing
 * message.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The MCP tool vocabulary for the tasks an external machine hands to this phone. A thin
 * translation layer — the lifecycle logic (start, dedup, conversation continuity, validation,
 * Mika-initiated questions) is [RemoteTaskService]. Device and call tools ([McpDeviceTools],
 * [McpCallTools]) are added when their dependencies are given.
 *
 * The answer for handed-off work is the task result, delivered by polling `mika_wait_task`.
 *
 * `mika_answer` cannot approve payments, confirmations or steps handed to the user — those stay
 * on the phone.
 */
class McpTaskTools(
    private val service: RemoteTaskService,
    device: DeviceAccess? = null,
    calls: PhoneCallPort? = null,
) : McpToolCatalog {

    /**
     * Builds the service from [tasks], polling at [pollMs], optionally with the device tools too.
     */
    constructor(tasks: RemoteTasks, pollMs: Long = 250, device: DeviceAccess? = null) :
        this(RemoteTaskService(tasks, pollMs), device)

    /**
     * Built only when a DeviceAccess is given; the secondary constructor passes device but no
     * calls, so instances made that way never carry call tools.
     */
    private val deviceTools: McpDeviceTools? = device?.let(::McpDeviceTools)
    /**
     * Null unless a PhoneCallPort was passed to the primary constructor, in which case its tools
     * are appended to tools and reached through the else branch of call().
     */
    private val callTools: McpCallTools? = calls?.let(::McpCallTools)

    /** All exposed tools, generated from this one source for both `tools/list` and dispatch. */
    val tools: List<Tool> = listOf(
        Tool(
            name = RUN,
            description = "Hand Mika a task to do on the Android phone. Mika runs its own agent on " +
                "the phone (apps, web, files) and records the task in a conversation the user can " +
                "see in the app. Returns a task_id right away; follow it with mika_wait_task. " +
                "Payments and confirmations are never approved over MCP.",
            schema = schema(listOf("goal")) {
                // The only required property, but call() still substitutes an empty string if the
                // key is missing or JSON null.
                put("goal", buildJsonObject {
                    put("type", "string")
                    put("description", "What to get done, in plain words, as you would tell a person.")
                })
                // In call(), an absent key yields a null request id, while a present key that is
                // JSON null yields an empty string, so the two cases reach service.start
                // differently.
                put("request_id", buildJsonObject {
                    put("type", "string")
                    put("format", "uuid")
                    put("description", "Choose a lowercase UUID before submitting. It is also the task_id for status after a lost reply. Reuse only for the same request.")
                })
                put("conversation", buildJsonObject {
                    put("type", "string")
                    put("description", "Optional: continue a conversation returned by an earlier " +
                        "task so Mika keeps its context.")
                })
            },
            readOnly = false,
        ),
        Tool(
            name = STATUS,
            description = "Current state of a task: status, latest progress note, the question it is " +
                "waiting on, or the final answer.",
            schema = schema(listOf("task_id")) { taskIdProp() },
            readOnly = true,
        ),
        Tool(
            name = WAIT,
            description = "Wait until the task's status changes or it finishes, up to timeout_s " +
                "seconds (default 30, at most 50), then return its state. Call again to keep waiting.",
            schema = schema(listOf("task_id")) {
                taskIdProp()
                // The minimum and maximum here are only advertised; call() passes the parsed
                // value, or DEFAULT_WAIT_S when absent, to service.wait without clamping it.
                put("timeout_s", buildJsonObject {
                    put("type", "integer")
                    put("minimum", 1)
                    put("maximum", MAX_WAIT_S)
                    put("description", "Longest wait in seconds.")
                })
            },
            readOnly = true,
        ),
        Tool(
            name = ANSWER,
            description = "Answer the question Mika asked in this task (status waiting_for_answer). " +
                "Cannot approve payments, confirmations or steps handed to the user; those stay on " +
                "the phone.",
            schema = schema(listOf("task_id", "text")) {
                taskIdProp()
                put("text", buildJsonObject {
                    put("type", "string")
                    put("description", "The answer.")
                })
            },
            readOnly = false,
        ),
        Tool(
            name = STEER,
            description = "Add instructions to a running remote task, keeping its task_id and context. " +
                "Accepted means queued, not executed; check steers in mika_task_status for the " +
                "message_id. Does not answer questions, approve payments, resume paused tasks, or " +
                "start a new task.",
            schema = schema(listOf("task_id", "text")) {
                taskIdProp()
                put("text", buildJsonObject {
                    put("type", "string")
                    // The steer text reuses MAX_GOAL as its length cap, and only in the schema;
                    // call() forwards the text as given.
                    put("minLength", 1); put("maxLength", MAX_GOAL)
                })
            },
            readOnly = false,
        ),
        Tool(
            name = CANCEL,
            description = "Stop a remote task.",
            schema = schema(listOf("task_id")) { taskIdProp() },
            readOnly = false,
        ),
        Tool(
            name = LIST,
            description = "Recent remote tasks, newest first.",
            schema = schema(emptyList()) {
                // Like timeout_s, the bound is declared for clients but not enforced in call(),
                // which falls back to DEFAULT_LIST when limit is absent or null.
                put("limit", buildJsonObject {
                    put("type", "integer")
                    put("minimum", 1)
                    put("maximum", MAX_LIST)
                    put("description", "How many (default $DEFAULT_LIST).")
                })
            },
            readOnly = true,
        ),
    ) + (deviceTools?.tools ?: emptyList()) + (callTools?.tools ?: emptyList())

    /**
     * Emits one MCP tool definition per entry in tools, including any appended device and call
     * tools, with hints derived from readOnly and the name.
     */
    override fun definitions(): JsonArray = buildJsonArray {
        for (t in tools) add(buildJsonObject {
            put("name", t.name)
            put("description", t.description)
            put("inputSchema", t.schema)
            putJsonObject("annotations") {
                put("readOnlyHint", t.readOnly)
                // destructiveHint is written only for tools that are not read-only and is true for
                // all of them except ANSWER; for example CANCEL gets readOnlyHint false,
                // destructiveHint true and openWorldHint false.
                if (!t.readOnly) put("destructiveHint", t.name != ANSWER)
                // Only RUN and STEER are marked open-world; every other tool, device and call
                // tools included, gets false.
                put("openWorldHint", t.name == RUN || t.name == STEER)
            }
        })
    }

    /**
     * Searches the combined list, so device and call tool names count as present whenever those
     * tools were built.
     */
    override fun has(name: String): Boolean = tools.any { it.name == name }

    /** Dispatches a tool call; task errors from the service are reported as [ToolError]. */
    override suspend fun call(name: String, args: JsonObject): JsonObject {
        // The catch below only converts RemoteTaskError; a ToolError from argument parsing is not
        // a RemoteTaskError and leaves call() unchanged.
        try {
            return when (name) {
                RUN -> {
                    // Trace: {} gives a null requestId, {"request_id":null} gives "", and
                    // {"request_id":"abc"} gives "abc"; a non-string value throws ToolError before
                    // start is reached.
                    val requestId = if (args.containsKey("request_id")) string(args, "request_id") ?: "" else null
                    describe(service.start(string(args, "goal") ?: "", optString(args, "conversation"),
                        requestId))
                }
                LIST -> buildJsonObject {
                    put("tasks", buildJsonArray {
                        // Each listed task is reduced to five fields; the status string comes from
                        // RemoteStatus.of rather than the raw state.
                        service.list(optInt(args, "limit") ?: DEFAULT_LIST).forEach { t ->
                            add(buildJsonObject {
                                put("task_id", t.id)
                                put("status", RemoteStatus.of(t.state))
                                put("goal", t.goal)
                                put("conversation", t.conversation)
                                put("started_at_ms", t.createdAtMs)
                            })
                        }
                    })
                }
                STATUS -> describe(service.get(taskId(args)))
                WAIT -> {
                    val result = service.wait(taskId(args), optInt(args, "timeout_s") ?: DEFAULT_WAIT_S)
                    buildJsonObject {
                        // The wait result's task is rendered exactly as STATUS would render it,
                        // and changed is added afterwards, so it overwrites any same-named key
                        // from describe.
                        describe(result.task).forEach { (k, v) -> put(k, v) }
                        put("changed", result.changed)
                    }
                }
                CANCEL -> {
                    val result = service.cancel(taskId(args))
                    buildJsonObject {
                        // cancelled mirrors the service's accepted flag, and status is added only
                        // when the service returned one.
                        put("task_id", result.taskId); put("cancelled", result.accepted)
                        result.status?.let { put("status", it) }
                    }
                }
                ANSWER -> buildJsonObject {
                    // accepted is always true here because a refused answer reaches the caller as
                    // an exception, not as a value; the service returns the task id that is echoed
                    // back.
                    put("task_id", service.answer(taskId(args), string(args, "text") ?: ""))
                    put("accepted", true)
                }
                STEER -> {
                    val result = service.steer(taskId(args), string(args, "text") ?: "")
                    buildJsonObject {
                        // As with ANSWER, accepted is fixed at true; message_id is what the STEER
                        // description tells clients to look for in the status steers.
                        put("task_id", result.taskId); put("message_id", result.messageId); put("accepted", true)
                    }
                }
                else -> when {
                    // Device tools are checked before call tools, so if a name appeared in both,
                    // the device tools would handle it.
                    deviceTools?.tools?.any { it.name == name } == true -> deviceTools.call(name, args)
                    callTools?.tools?.any { it.name == name } == true -> callTools.call(name, args)
                    else -> throw ToolError("Unknown tool: $name")
                }
            }
        } catch (e: RemoteTaskError) {
            // Each service error becomes one message string; NeedsPhone reuses ON_PHONE_NOTE so it
            // reads the same as the note in describe.
            throw ToolError(when (e) {
                is RemoteTaskError.NoSuchTask -> "No MCP task with id ${e.id}"
                is RemoteTaskError.NoSuchRecord -> e.message ?: ""
                is RemoteTaskError.BadConversation -> "conversation must be one returned by an earlier MCP task (looks like mcp-<uuid>)"
                is RemoteTaskError.NeedsPhone -> ON_PHONE_NOTE
                is RemoteTaskError.QuestionClosed -> "The question is no longer open; check mika_task_status."
                is RemoteTaskError.General -> e.message ?: ""
            })
        }
    }

    /**
     * A missing or null task_id becomes an empty string, so the service decides what an empty id
     * means.
     */
    private fun taskId(args: JsonObject) = string(args, "task_id") ?: ""

    /** Waiting on the phone is reported with the same wording everywhere an MCP client can see it. */
    private fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        // Copies every field RemoteStatus.describe produces, then adds a note only for the two
        // waiting states; other states get no note key.
        RemoteStatus.describe(task).forEach { (k, v) -> put(k, v) }
        when (RemoteStatus.of(task.state)) {
            "waiting_on_phone" -> put("note", ON_PHONE_NOTE)
            "waiting_for_answer" -> put("note", "Mika is asking a question. Reply with " +
                "mika_answer; the user can also answer on the phone.")
        }
    }

    /** Null when the key is missing or JSON null; anything but a JSON string is rejected. */
    private fun string(args: JsonObject, key: String): String? {
        // Missing key and JSON null are treated alike and return null.
        val v = args[key]
        if (v == null || v == JsonNull) return null
        // Numbers and booleans are primitives but not strings, so {"text":5} fails with "text must
        // be a string".
        if (v !is JsonPrimitive || !v.isString) throw ToolError("$key must be a string")
        return v.content
    }

    /**
     * Returns null for a missing or JSON-null key and otherwise defers to string(), including its
     * type check.
     */
    private fun optString(args: JsonObject, key: String): String? =
        args[key]?.takeIf { it !is JsonNull }?.let { string(args, key) }

    /** Accepts integral numbers (also written as whole doubles within ±1e9); rejects strings. */
    private fun optInt(args: JsonObject, key: String): Int? {
        // Trace: 5 returns through intOrNull; 5.0 fails intOrNull, then parses as 5.0 and returns
        // 5; 5.5 and true fail the later checks; "5" is rejected as a string.
        val value = args[key] ?: return null
        if (value is JsonNull) return null
        val primitive = value as? JsonPrimitive ?: throw ToolError("$key must be an integer")
        if (primitive.isString) throw ToolError("$key must be an integer")
        primitive.intOrNull?.let { return it }
        val content = primitive.contentOrNull
        val d = content?.toDoubleOrNull()
        // The ±1e9 bound keeps d inside Int range, so d.toInt() cannot saturate; 3e9 is rejected
        // rather than becoming Int.MAX_VALUE.
        if (d == null || d % 1.0 != 0.0 || d < -1e9 || d > 1e9)
            throw ToolError("$key must be an integer")
        return d.toInt()
    }

    /** Thrown for caller/argument errors. */
    class ToolError(message: String) : Exception(message)

    /**
     * readOnly drives the readOnlyHint and whether destructiveHint is written in definitions().
     */
    data class Tool(val name: String, val description: String, val schema: JsonObject, val readOnly: Boolean)

    companion object {
        const val RUN = "mika_run_task"
        const val STATUS = "mika_task_status"
        const val WAIT = "mika_wait_task"
        const val ANSWER = "mika_answer"
        const val STEER = "mika_steer_task"
        const val CANCEL = "mika_cancel_task"
        const val LIST = "mika_list_tasks"

        const val MAX_GOAL = 4000
        const val DEFAULT_WAIT_S = 30
        const val MAX_WAIT_S = 50
        const val DEFAULT_LIST = 10
        const val MAX_LIST = 50
        const val MAX_ANSWER = 2000

        /** A fresh conversation id from [RemoteTaskService]. */
        fun newConversation(): String = RemoteTaskService.newConversation()

        /**
         * Shared by describe() for waiting_on_phone tasks and by the NeedsPhone error, so both
         * surfaces show identical text.
         */
        private const val ON_PHONE_NOTE = "This step needs the user on the phone and cannot be " +
            "answered over MCP. Mika has shown its usual notification there; keep waiting with " +
            "mika_wait_task or cancel the task."

        /**
         * Delegates to RemoteTaskService, so the accepted conversation id format is defined there.
         */
        fun isConversation(id: String): Boolean = RemoteTaskService.isConversation(id)

        /** A strict closed-world schema: no properties beyond the declared ones. */
        private fun schema(required: List<String>, props: JsonObjectBuilder.() -> Unit) = buildJsonObject {
            put("type", "object")
            putJsonObject("properties", props)
            putJsonArray("required") { required.forEach { add(it) } }
            put("additionalProperties", false)
        }

        /**
         * Shared by every task tool so task_id is described identically wherever it appears.
         */
        private fun JsonObjectBuilder.taskIdProp() = put("task_id", buildJsonObject {
            put("type", "string")
            put("description", "The task_id returned by mika_run_task.")
        })
    }
}
