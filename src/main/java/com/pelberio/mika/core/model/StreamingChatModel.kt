/*
 * A chat model that can also deliver its reply text incrementally while the turn is generated.
 */
package com.pelberio.mika.core.model

/** A [ChatModel] whose reply text can be observed as it arrives. */
interface StreamingChatModel : ChatModel {
    /**
     * Same turn as [complete], but every text delta is passed to [onText] as it arrives. The
     * returned reply still holds the complete parts and usage.
     */
    suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply
}
