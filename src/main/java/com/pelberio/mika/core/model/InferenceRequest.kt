/*
 * The tag a provider client attaches to an OkHttp request that asks a model for a turn. HttpSupport
 * looks for it to count the attempt and to hand the outgoing call to the run trace.
 */
package com.pelberio.mika.core.model

/** One inference request as sent: the model it targets and the JSON body. */
data class InferenceRequest(
    val model: String,
    val body: String,
)
