/*
 * Prepares the sandbox runtime once per process: checks that the device has a /bin/sh to launch
 * commands with, lays out the sandbox directories, probes whether a command can be cut off the
 * network (the launcher uses `unshare -rn`), and moves SandboxState from Installing to Ready (or
 * Broken/Unsupported). ensure hands back the running job, or null when there is nothing to wait
 * for; stop cancels a preparation in progress.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.util.Log
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RuntimePreparer {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Starts preparing unless the sandbox is ready or unsupported; a broken sandbox is tried
     * again only when [retry] is set. Returns the preparation job, or null.
     */
    @Synchronized
    fun ensure(context: Context, retry: Boolean = false): Job? {
        val state = SandboxState.get(context)
        when (state.status.value) {
            is SandboxStatus.Ready, is SandboxStatus.Unsupported -> return null
            is SandboxStatus.Broken -> if (!retry) return null
            else -> {}
        }
        job?.takeIf { it.isActive }?.let { return it }
        val dirs = SandboxDirs(context)
        return scope.launch { prepare(dirs, state, coroutineContext[Job]) }.also { job = it }
    }

    /** Cancels a preparation in progress. */
    @Synchronized
    fun stop(context: Context) {
        job?.cancel()
        job = null
        val state = SandboxState.get(context)
        if (state.status.value is SandboxStatus.Installing) state.set(SandboxStatus.NotInstalled)
    }

    private fun prepare(dirs: SandboxDirs, state: SandboxState, self: Job?) {
        if (!File("/bin/sh").canExecute()) {
            state.set(SandboxStatus.Unsupported(tr(R.string.sandbox_no_shell)))
            return
        }
        state.set(SandboxStatus.Installing)
        try {
            listOf(dirs.root, dirs.rootfs, dirs.work, dirs.skills, dirs.tmp, dirs.procStandIns,
                File(dirs.rootfs, "etc"), File(dirs.rootfs, "usr/local/bin")).forEach { it.mkdirs() }
            state.isolationIssue = isolationIssue()
            synchronized(this) {
                if (job !== self) return
                state.set(SandboxStatus.Ready(state.networkAllowed))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("RuntimePreparer", "sandbox preparation failed", e)
            synchronized(this) {
                if (job !== self) return
                state.set(SandboxStatus.Broken(e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** Null when `unshare -rn` works here, else why not. */
    private fun isolationIssue(): String? {
        val p = ProcessBuilder("/bin/sh", "-c", "unshare -rn true").redirectErrorStream(true).start()
        val output = p.inputStream.bufferedReader().readText().trim()
        if (!p.waitFor(10, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            return "unshare did not finish"
        }
        return if (p.exitValue() == 0) null else output.ifEmpty { "unshare exited ${p.exitValue()}" }
    }
}
