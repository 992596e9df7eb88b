/*
 * Deletes a main chat conversation: cancels its runs, closes its terminals, removes it from the
 * store and tells the remote side it is gone. impact reports what a delete would take along.
 */
package com.pelberio.mika.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class ConversationDeleter(
    private val store: ConversationStore,
    private val activeConversations: StateFlow<List<String>>,
    private val cancelRunsFor: (String) -> Unit,
    private val schedulesFor: (String) -> List<String>,
    private val closeTerminals: (String) -> Unit,
    private val onConversationGone: (String) -> Unit,
) {
    /** Whether a task runs in [id] and how many triggers are bound to it. */
    fun impact(id: String): DeleteImpact =
        DeleteImpact(id in activeConversations.value, runCatching { schedulesFor(id).size }.getOrDefault(0))

    /** Throws when the store cannot remove the conversation. */
    suspend fun delete(id: String) {
        cancelRunsFor(id)
        runCatching { closeTerminals(id) }
        withContext(Dispatchers.IO) { store.delete(id) }
        runCatching { onConversationGone(id) }
    }
}
