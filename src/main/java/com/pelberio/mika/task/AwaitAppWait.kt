package com.pelberio.mika.task

import com.pelberio.mika.core.uistate.AppWait

/**
 * Waits through the service for [packageName] (for [user]) under this run's
 * key, giving up after [timeoutMs].
 */
internal suspend fun TaskRun.awaitAppWait(
  packageName: String,
  user: Int?,
  timeoutMs: Long,
  free: suspend () -> Boolean,
): AppWait = service.awaitPackage(claimKey(packageName, user), key, timeoutMs, free)
