/*
 * One entry of the conversation sent to a model: its role, its parts, and who actually wrote it.
 * The role is the wire-level slot; the author records whether the user or Mika produced the
 * content, so text Mika inserts in a user slot (context summaries, requests) is not mistaken for
 * the user's own words.
 */
package com.pelberio.mika.core.model

/** The slot a message occupies in the model's conversation. */
enum class Role { User, Assistant, Tool }

/** Who produced a message's content. */
enum class Author { User, Mika }

data class Message(
    val role: Role,
    val parts: List<Part>,
    val author: Author,
)
