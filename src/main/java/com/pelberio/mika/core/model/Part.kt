/*
 * The pieces a message or reply is made of: text, an image, a tool call the model made, and the
 * result sent back for such a call.
 */
package com.pelberio.mika.core.model

sealed interface Part {
    data class Text(val text: String) : Part

    /** An image attached to a user message; [data] holds the encoded bytes of type [mimeType]. */
    class Image(val data: ByteArray, val mimeType: String = "image/png") : Part

    /** A call the model asked for: [argsJson] is the raw JSON text of its arguments. */
    data class ToolCall(val id: String, val name: String, val argsJson: String) : Part

    /** The answer to the call with id [callId]; [isError] marks a failed call. */
    data class ToolResult(val callId: String, val content: String, val isError: Boolean) : Part
}
