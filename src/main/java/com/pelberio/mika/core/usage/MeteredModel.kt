/*
 * Meters one chat model call: the call runs with a fresh attempt counter in its coroutine context,
 * then the reply's usage and the count of started attempts go to the sink and, if one is present,
 * to the run's tally. The budget check and the beforeCall hook run first, so a call the budget
 * refuses is never counted or recorded. The factory picks the streaming subclass when the inner
 * model streams, so callers that check for StreamingChatModel still find it.
 */
package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * Usage-accounting decorator around any [ChatModel].
 *
 * Every call records the reply's usage and the number of HTTP attempts started through
 * [UsageSink]. A failure while recording never affects the turn: the reply is returned
 * unchanged either way.
 *
 * Budget enforcement: when the coroutine context carries a [RunUsageTally.Key] element,
 * [RunUsageTally.checkBudget] runs before [inner] is called at all, and [RunUsageTally.add]
 * receives the same usage and attempt count that is recorded.
 */
internal open class MeteredModel(
    private val inner: ChatModel,
    protected val source: UsageSource,
    protected val sink: UsageSink,
    private val beforeCall: (UsageSource) -> Unit,
) : ChatModel {
    override val capabilities: Capabilities get() = inner.capabilities
    override val name: String get() = inner.name

    /**
     * Shared by complete and the streaming subclass. If checkBudget or beforeCall throws, nothing
     * is recorded and the exception escapes.
     */
    protected suspend fun counted(call: suspend () -> ModelReply): ModelReply {
        val runTally = coroutineContext[RunUsageTally.Key]
        runTally?.checkBudget() // Before network I/O: exhausted budget preempts the call, not just bills it.
        beforeCall(source)
        // One counter per call, so attempts from other calls are not mixed in. Code running inside
        // call can find it under ModelHttpAttempts.Key.
        val attempts = ModelHttpAttempts()
        val reply =
            try {
                withContext(attempts) { call() }
            } catch (t: Throwable) {
                // Count the HTTP attempts that started, but record no token usage.
                note(usage = null, tally = runTally, attempts = attempts.started)
                // Rethrows the failure once its attempts have been recorded.
                throw t
            }
        note(reply.usage, runTally, attempts.started)
        return reply
    }

    override suspend fun complete(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply = counted { inner.complete(system, messages, tools) }

    private fun note(usage: Usage?, tally: RunUsageTally?, attempts: Int) {
        // Sink errors are swallowed so that recording cannot fail the turn. The tally.add below is
        // outside this guard.
        runCatching { sink.record(source, usage, attempts) }
        tally?.add(usage, attempts)
    }
}

/**
 * Wraps [this] in [MeteredModel] (or [MeteredStreamingModel] when [this] is itself a
 * [StreamingChatModel]).
 *
 * [beforeCall] receives [source] immediately before each model request is sent.
 */
fun ChatModel.metered(
    source: UsageSource,
    sink: UsageSink,
    beforeCall: (UsageSource) -> Unit = {},
): ChatModel =
    if (this is StreamingChatModel) MeteredStreamingModel(this, source, sink, beforeCall)
    else MeteredModel(this, source, sink, beforeCall)
