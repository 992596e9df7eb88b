/*
 * What one model turn returns: the parts it produced and, when the provider reported it, the
 * token usage of the call.
 */
package com.pelberio.mika.core.model

data class ModelReply(
    val parts: List<Part>,
    val usage: Usage? = null,
)
