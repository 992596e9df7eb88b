/*
 * Reads the memory runtime's profile snapshot; any thrown failure is logged as a warning and
 * turned into an empty list.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.core.memory.ProfileEntry
import kotlinx.coroutines.CoroutineScope

suspend fun profileSnapshot(scope: CoroutineScope, run: TaskRun): List<ProfileEntry> =
    runCatching { run.memoryRuntime.profile().snapshot() }
        .onFailure { e -> Log.w("MikaTask", "profile unavailable", e) }
        .getOrDefault(emptyList())
