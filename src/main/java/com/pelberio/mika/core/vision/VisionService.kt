/*
 * Answers questions about images with the vision model, for runs whose main model cannot see. Each
 * image is fitted by ops, sent in one user message with the question, and the reply text comes
 * back; an empty reply is a BadResponse.
 */
package com.pelberio.mika.core.vision

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role

class VisionService(
    private val model: ChatModel,
    val ops: ImageOps = ImageOps(),
) {
    /** Asks [question] about [images] under the instruction [system]. */
    suspend fun ask(system: String, question: String, images: List<ByteArray>): String {
        val parts = images.map { Part.Image(ops.fit(it)) } + Part.Text(question)
        val reply = model.complete(system, listOf(Message(Role.User, parts, Author.Mika)), emptyList())
        return reply.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }.trim()
            .ifEmpty { throw ModelError.BadResponse("视觉模型没有返回文字") }
    }
}
