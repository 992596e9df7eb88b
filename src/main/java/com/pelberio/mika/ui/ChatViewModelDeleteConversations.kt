/*
 * Deletes conversations one by one, counting finished and failed ids; a cancellation stops the
 * batch, releases every unfinished id from `deleting` and `_deleted`, then rethrows so the
 * caller's coroutine still cancels.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.DeleteBatch
import kotlinx.coroutines.flow.update

/** Deletes the given conversations one at a time, reporting progress onto `_deleteBatch` when [report] is set. */
internal suspend fun ChatViewModel.deleteConversations(targets: List<String>, report: Boolean) {
    var done = 0
    var failed = 0
    var cancelled: kotlinx.coroutines.CancellationException? = null
    for (id in targets) {
        try {
            removeConversation(id)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is not a delete failure: stop the whole batch and clear only the entries
            // we never finished, after the loop.
            cancelled = e
            break
        } catch (_: Exception) {
            failed++
            _deleted.update { it - id } // un-hide a conversation whose delete failed
        }
        // Reached after success or a caught failure, so `done` counts attempted ids: three targets
        // with one failure end at done=3, failed=1.
        deleting.remove(id)
        done++
        if (report) _deleteBatch.value = DeleteBatch(targets.size, done, failed)
    }
    if (cancelled != null) {
        // The cancelled id was never counted, so cancelling on the second of three targets
        // (done=1) releases the second and third.
        val leftOver = targets.drop(done).toSet()
        deleting.removeAll(leftOver)
        _deleted.update { it - leftOver }
        throw cancelled
    }
}
