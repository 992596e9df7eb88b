/*
 * Replaces the summary of the run's turn with the reason, a newline, then the text. Store errors
 * are logged and swallowed.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.chat.ConversationStore

internal fun saveFailureSummary(store: ConversationStore, run: TaskRun, runId: String, reason: String, text: String) {
    runCatching {
        store.updateTurn(run.conversationId, runId) {
            // For example, reason "Timed out" and text "Opened settings" give "Timed out\nOpened
            // settings".
            copy(result = "$reason\n$text")
        }
    }.onFailure { e -> Log.w("MikaTask", "could not save failure summary", e) }
}
