/*
 * Names the conversation a model client is created for, so calls from the same conversation can
 * share provider-side session state such as prompt caching.
 */
package com.pelberio.mika.core.model

@JvmInline
value class ModelSession private constructor(val id: String) {
    companion object {
        fun of(conversationId: String): ModelSession = ModelSession(conversationId)
    }
}
