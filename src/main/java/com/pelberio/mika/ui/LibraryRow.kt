package com.pelberio.mika.ui

import com.pelberio.mika.chat.FileSource

/**
 * One row in the Library: a file produced by or read into a conversation, with the metadata shown on
 * the row and everything needed to act on it.
 */
data class LibraryRow(
    /** Stable selection identity: [LibrarySelection.inputKey] for inputs, [LibrarySelection.outputKey] for outputs. */
    val key: String,
    val name: String,
    /** Pre-formatted byte size. */
    val size: String,
    /** Timestamp used for sorting; null when unknown. */
    val at: Long?,
    /** Conversation ids that used this file. */
    val conversations: List<String>,
    /** true = an input the AI was handed; false = an AI-produced output. */
    val input: Boolean,
    /** The per-row action handle. */
    val handle: LibraryFileHandle,
    /** The source identity of the file. */
    val source: FileSource,
)
