/*
 * A request to open a file the agent shared in a conversation, by its path there.
 */
package com.pelberio.mika.self

data class SelfFileRequest(val conversationId: String, val path: String)
