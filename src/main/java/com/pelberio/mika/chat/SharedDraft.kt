/*
 * A draft shared into a conversation from another app: its text and an optional staged image.
 */
package com.pelberio.mika.chat

data class SharedDraft(
    val conversationId: String = "",
    val text: String,
    val image: SharedDraftImage? = null,
    /** The text the other app shared along with the image. */
    val assistantText: String? = null,
)

/** A staged image: its file in the store, its display name and its size in bytes. */
data class SharedDraftImage(
    val fileName: String,
    val name: String,
    val size: Long,
)
