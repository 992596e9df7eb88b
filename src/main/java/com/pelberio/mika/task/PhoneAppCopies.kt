/*
 * Lists app copies through the bound shell, doing the work on the IO dispatcher.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.uistate.AppCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Empty when no shell is bound.
 */
suspend fun phoneAppCopies(run: TaskRun): List<AppCopy> {
    val s = run.phoneServices.hub.shell.value ?: return emptyList()
    // The shell read above is handed in, not re-read.
    return withContext(Dispatchers.IO) { phoneAppCopiesBody(s, run) }
}
