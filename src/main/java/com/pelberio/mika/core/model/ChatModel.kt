/*
 * The chat model contract every provider client and decorator implements: one tool-aware
 * completion over a system prompt and a message history.
 */
package com.pelberio.mika.core.model

/** A chat completion endpoint bound to one provider and model. */
interface ChatModel {
    /** Display name of the model, e.g. its id at the provider. */
    val name: String

    val capabilities: Capabilities

    /**
     * One model turn. [tools] may be empty, in which case the reply holds text only. Failures are
     * thrown as [ModelError].
     */
    suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply
}
