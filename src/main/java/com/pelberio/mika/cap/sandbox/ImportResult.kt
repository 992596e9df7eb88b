/*
 * The outcome of importing attachments: the inbox entries that were added (sandbox path and
 * size) and the names that were rejected.
 */
package com.pelberio.mika.cap.sandbox

data class ImportResult(
    val added: List<Pair<String, Long>>,
    val rejected: List<String>,
)
