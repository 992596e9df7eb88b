/*
 * Runs MCP tool calls one at a time under a mutex, numbering each accepted call and executing it
 * through an ActionExecutor wired with guards, approvals and an event recorder. Construction
 * stores the run as Running and active; each result is published as a ToolResult event. After
 * close, the run is stored as Ended and further calls get an error object.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.action.FollowUp
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.action.execution
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** MCP 工具会话：串行执行工具调用，并记录运行状态与事件。 */
class McpToolSession(
    val spec: RunSpec,
    private val tools: ToolDispatcher,
    private val store: RunStore,
    approvals: ApprovalSettings,
    private val clock: () -> Long,
    private val followUp: FollowUp = FollowUp.NONE,
    private val guards: OperationGuards = OperationGuards(),
    private val originStep: (Int) -> Origin = { Origin.McpTool(it) },
) {
    val events = RunEventBus()
    private val lock = Mutex()
    private var closed = false
    private var step = 0
    // This is a snapshot taken at construction, so call still rejects as unknown_tool any tool
    // that tools() starts listing later.
    private val offered = tools.definitions().map { it.name }.toSet()
    private val executor = ActionExecutor(
        tools = tools, guards = guards, registry = null,
        handoff = { null },
        recorder = ActionRecorder(events, clock), offScreenGuard = tools.offScreenGuard(),
        approvals = approvals, provenance = spec.provenance,
        closeRun = true,
    ).also {
        // This runs while the executor property initializes, so the run is stored and the start
        // event emitted before any call can arrive.
        store.save(StoredRun(spec.id, spec.threadId, spec.goal, RunPhase.Running,
            active = true))
        events.event(RunEvent.State(clock(), "mcp_session_started", spec.id.value))
    }

    fun tools(): List<ToolSpec> = tools.definitions()

    suspend fun call(name: String, argumentsJson: String): JsonObject = lock.withLock {
        // A rejected call returns an error object, not an exception, and does not advance step.
        if (closed) return@withLock error("session_closed")
        if (name !in offered) return@withLock error("unknown_tool")
        // Only accepted calls advance step, so ids run mcp_1, mcp_2 and so on, and the same number
        // feeds both originStep and the event.
        step++
        val part = Part.ToolCall("mcp_$step", name, argumentsJson)
        val outcome = executor.run(part, originStep(step), followUp)
        val content = enrichRemoteAgentRefusal(outcome)
        events.event(RunEvent.ToolResult(clock(), step, name, content.toString(), null, null, 0L,
            tool_call_id = "mcp_$step"))
        content
    }

    private fun enrichRemoteAgentRefusal(outcome: ActionOutcome): JsonObject {
        val base = outcome.execution().content
        // Only a guard_stopped refusal is enriched; every other outcome returns its execution
        // content unchanged.
        if (outcome !is ActionOutcome.Refused || outcome.code != "guard_stopped") return base
        // If the content already carries session_rotated, no session_will_rotate flag is added.
        if (base["session_rotated"] != null) return base
        return buildJsonObject {
            // Every key is copied before the flag is added, so the result is the base object plus
            // session_will_rotate set to true.
            base.forEach { (key, value) -> put(key, value) }
            put("session_will_rotate", JsonPrimitive(true))
        }
    }

    fun fusedGuard(): GuardVerdict? = executor.fusedStop

    suspend fun close() = lock.withLock {
        // A repeated close returns without touching the store or emitting another end event.
        if (closed) return@withLock
        closed = true
        // If no stored run exists, nothing is saved, but the end event is still emitted.
        store.get(spec.id)?.let { store.save(it.copy(phase = RunPhase.Ended, active = false)) }
        events.event(RunEvent.State(clock(), "mcp_session_ended", spec.id.value))
    }

    // Returns {"ok": false, "error": code}, the reply for a closed session or an unoffered name.
    private fun error(code: String) = buildJsonObject {
        put("ok", false)
        put("error", code)
    }
}
