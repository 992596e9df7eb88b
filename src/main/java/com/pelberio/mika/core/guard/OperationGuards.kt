/*
 * Watches the stream of tool calls for loops that waste a run. before looks at a call about to
 * run: the same call repeated back to back is refused with a warning at repeatWarn and stops the
 * task at repeatStop (sandbox_loop when it is a failing command). after looks at the result:
 * failures in a row stop at failureStop, acting calls that change nothing at unchangedStop
 * (no_progress), and reads that keep returning identical content at unchangedStop (read_loop).
 * remoteAgent is the stricter set used for remote agents driving the phone over MCP.
 */
package com.pelberio.mika.core.guard

import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OperationGuards(
    private val repeatWarn: Int = 3,
    private val repeatStop: Int = 5,
    private val failureStop: Int = 5,
    private val unchangedStop: Int = 6,
) {
    private var lastCall: String? = null
    private var lastFailed = false
    private var repeats = 0
    private var failures = 0
    private var unchanged = 0
    private var lastRead: String? = null
    private var sameReads = 0

    /** The verdict on running [name] with [args] now, or null when it may run. */
    @Synchronized
    fun before(name: String, args: JsonObject): GuardVerdict? {
        val key = "$name $args"
        val count = if (key == lastCall) repeats + 1 else 1
        if (count < repeatWarn) return null
        val evidence = buildJsonObject { put("tool", name); put("repeats", count) }
        val code = if (name == "run_command" && lastFailed) "sandbox_loop" else "repeating_action"
        return GuardVerdict(code, stop = count >= repeatStop, evidence = evidence)
    }

    /** Records that [name] ran with [args] and returned [exec]; a non-null verdict stops the task. */
    @Synchronized
    fun after(name: String, args: JsonObject, exec: ToolExecution): GuardVerdict? {
        val key = "$name $args"
        repeats = if (key == lastCall) repeats + 1 else 1
        lastCall = key
        val failed = exec.content["ok"] == JsonPrimitive(false)
        lastFailed = failed
        failures = if (failed) failures + 1 else 0
        if (failures >= failureStop) {
            return GuardVerdict("too_many_failures", stop = true, evidence = buildJsonObject {
                put("tool", name); put("failures", failures)
            })
        }
        when (exec.changed) {
            false -> unchanged++
            true -> unchanged = 0
            null -> Unit
        }
        if (unchanged >= unchangedStop) {
            return GuardVerdict("no_progress", stop = true, evidence = buildJsonObject {
                put("tool", name); put("unchanged", unchanged)
            })
        }
        if (exec.changed == null && !failed) {
            val read = "$name ${exec.content}"
            sameReads = if (read == lastRead) sameReads + 1 else 1
            lastRead = read
            if (sameReads >= unchangedStop) {
                return GuardVerdict("read_loop", stop = true, evidence = buildJsonObject {
                    put("tool", name); put("repeats", sameReads)
                })
            }
        }
        return null
    }

    companion object {
        /** Tighter limits for a remote agent, which cannot see the user at the phone. */
        fun remoteAgent() = OperationGuards(repeatWarn = 2, repeatStop = 3, failureStop = 3, unchangedStop = 4)
    }
}
