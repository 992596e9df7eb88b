/*
 * Opens a run record for the goal, exposing store and handle through the Ref holders and run id.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.record.RunHandle
import com.pelberio.mika.record.RunStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the run record; a failure is logged and the run continues without one.
 */
suspend fun openRunSink(scope: CoroutineScope, run: TaskRun, runStore: Ref.ObjectRef<RunStore?>, record: Ref.ObjectRef<RunHandle?>): RunHandle? {
    return runCatching {
        val runs = RunStore(run.service)
        // Stored before open, so the caller keeps the store even if opening fails.
        runStore.element = runs
        val handle = runs.open(run.goal)
        // If a later step throws, record stays set while this function returns null.
        record.element = handle
        run._runId.value = handle.runId
        run.service.rememberRecord(run, handle.runId)
        run.mcpExternalId?.let {
            (run.service.application as? MikaApp)?.remoteTasks?.rememberRun(it, handle.runId)
        }
        handle
    }
        .onFailure { e -> Log.w("MikaTask", "run record unavailable, running without it", e) }
        .getOrNull()
}
