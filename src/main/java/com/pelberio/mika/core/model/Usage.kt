/*
 * Token counts a provider reported for one call.
 */
package com.pelberio.mika.core.model

data class Usage(
    val inputTokens: Long,
    val outputTokens: Long,
) {
    val totalTokens: Long get() = inputTokens + outputTokens
}
