package com.pelberio.mika.calls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Returns (settings saved, audio cleaned up, access restored).
internal suspend fun CallRuntime.stopped(active: CallRuntime.Work): Triple<Boolean, Boolean, Boolean> = Triple(
    withContext(Dispatchers.IO) { saveSettings() },
    awaitCleanup(active),
    withContext(Dispatchers.IO) { restoreAccess() }
)
