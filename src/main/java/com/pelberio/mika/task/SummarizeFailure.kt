/*
 * Builds the checkpoint summary on the caller's context. Only the store write is moved to
 * Dispatchers.IO, through saveFailureSummary.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.chat.ConversationStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Store a checkpoint summary of a failed run in its turn, after the reason. A checkpoint failure
 * yields null, which just skips the summary; CancellationException is rethrown.
 */
internal suspend fun summarizeFailure(run: TaskRun, store: ConversationStore, runId: String, reason: String) {
    val text = try { run.checkpointSummary() } catch (e: Throwable) {
        // On the JVM, coroutine cancellation uses this exception type, so rethrowing it keeps
        // cancellation propagating instead of logging it as a summary failure.
        if (e is CancellationException) throw e
        Log.w("MikaTask", "failure summary failed", e); null
    }
    // A null text writes nothing, leaving the turn's summary untouched.
    if (text != null) withContext(Dispatchers.IO) {
        saveFailureSummary(store, run, runId, reason, text)
    }
}
