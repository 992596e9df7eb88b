/*
 * One run's hold on the shared helper shell (see SharedShell): the live shell flow, a wait for
 * the shell, and a warm-up check that the helper answers commands. Once released, the hold
 * hands out no shell any more.
 */
package com.pelberio.mika.cap.phone.shell

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ShellBinding internal constructor(val shell: StateFlow<IMikaShell?>) {
    @Volatile
    private var released = false

    /** Waits until a shell is there and returns it; fails once the hold was released. */
    suspend fun awaitShell(): IMikaShell {
        check(!released) { "shell hold released" }
        return shell.filterNotNull().first()
    }

    /** Waits for the shell and checks that it runs a command; false when it does not. */
    suspend fun awaitWarm(): Boolean {
        val s = awaitShell()
        return withContext(Dispatchers.IO) { runCatching { s.exec("echo ok").trim() == "ok" }.getOrDefault(false) }
    }

    /** Ends this run's hold on the shared shell. */
    fun release() {
        released = true
    }
}
