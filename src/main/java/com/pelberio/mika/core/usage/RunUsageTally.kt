/*
 * Adds up the model usage of one run. Installed in the run's coroutine context, it lets every
 * metered call check the run's token budget before it is sent, and it becomes one "model_usage"
 * state event in the run record when the run finishes.
 */
package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.record.RunEvent
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Token and call totals of one run; [budget] null means unlimited. */
class RunUsageTally(private val budget: Long? = null) : AbstractCoroutineContextElement(Key) {
    private val calls = AtomicInteger()
    private val attempts = AtomicInteger()
    private val unreported = AtomicInteger()
    private val inputTokens = AtomicLong()
    private val outputTokens = AtomicLong()

    val totalTokens: Long get() = inputTokens.get() + outputTokens.get()

    /** Throws [ModelError.TaskBudgetExceeded] once the run has used its whole budget. */
    fun checkBudget() {
        val limit = budget ?: return
        if (totalTokens >= limit) throw ModelError.TaskBudgetExceeded(limit)
    }

    /** Counts one call; a null [usage] (failed call or none reported) adds no tokens. */
    fun add(usage: Usage?, attempts: Int) {
        calls.incrementAndGet()
        this.attempts.addAndGet(attempts)
        if (usage == null) {
            unreported.incrementAndGet()
            return
        }
        inputTokens.addAndGet(usage.inputTokens)
        outputTokens.addAndGet(usage.outputTokens)
    }

    /** The totals so far as a run-record event at time [at]. */
    fun event(at: Long): RunEvent = RunEvent.State(at, "model_usage", buildJsonObject {
        put("calls", calls.get())
        put("attempts", attempts.get())
        put("unreported", unreported.get())
        put("input_tokens", inputTokens.get())
        put("output_tokens", outputTokens.get())
        budget?.let { put("budget", it) }
    }.toString())

    companion object Key : CoroutineContext.Key<RunUsageTally>
}
