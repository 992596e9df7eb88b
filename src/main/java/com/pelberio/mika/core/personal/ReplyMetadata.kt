/*
 * Removes the context metadata a model sometimes echoes into a personal-chat reply: the history
 * line labels ("<time> assistant: ", optionally led by the epoch millis recall_history prints) at
 * the start of a line, and lines that are only a tool receipt such as {"task_id":"…"}.
 */
package com.pelberio.mika.core.personal

private val HISTORY_LABEL =
    Regex("""^\s*(?:\d{10,}\s+)?\d{4}-\d{2}-\d{2}T\S+\s+(?:user|assistant|task)\s*[:：]\s*""")

private val TOOL_RECEIPT =
    Regex("""^\s*\{\s*"(?:task_id|result|history|error)"\s*:\s*"(?:[^"\\]|\\.)*"\s*}\s*$""")

internal fun stripReplyMetadata(text: String): String =
    text.lines()
        .filterNot { TOOL_RECEIPT.matches(it) }
        .joinToString("\n") { it.replaceFirst(HISTORY_LABEL, "") }
        .trim()
