/*
 * Adds streaming to the metered wrapper: completeStreaming takes the same counted path as
 * complete, and capabilities and name still come from the inner model.
 */
package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec

/** See [metered]'s factory: used instead of [MeteredModel] when the inner model streams. */
internal class MeteredStreamingModel(
    private val inner: StreamingChatModel,
    source: UsageSource,
    sink: UsageSink,
    beforeCall: (UsageSource) -> Unit,
) : MeteredModel(inner, source, sink, beforeCall), StreamingChatModel {
    /**
     * The budget, hook and attempt counting match complete. onText goes straight to the inner
     * model unchanged.
     */
    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = counted { inner.completeStreaming(system, messages, tools, onText) }
}
