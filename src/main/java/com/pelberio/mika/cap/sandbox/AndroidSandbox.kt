/*
 * Shared limits, timeouts and exit codes for sandbox runs, plus a single-threaded launcher
 * dispatcher and a helper that stops a process. Processes started on the launcher thread can be
 * stopped with stopNow. It first closes stdin and asks politely, then kills forcibly if needed,
 * spending up to two grace waits.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.pelberio.mika.R
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.cap.sandbox.CommandResult
import com.pelberio.mika.core.cap.sandbox.PhoneCommandHandler
import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.cap.sandbox.SandboxShell
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.ScriptEntry
import com.pelberio.mika.core.knowledge.ScriptManifest
import com.pelberio.mika.core.workspace.GatedFile
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import com.pelberio.mika.core.workspace.WorkspacePathCheck
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.NetProxyStore
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.invoke
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val TAG = "AndroidSandbox"

/**
 * 500 MiB, computed as 500 × 1024 × 1024 bytes.
 */
private const val MIN_FREE_BYTES = 500L * 1024 * 1024

private const val SIZE_CACHE_MS = 60_000L
private const val DESTROY_GRACE_MS = 3_000L
private const val READER_GRACE_MS = 2_000L
private const val TIMEOUT_SLACK_MS = 500L
private const val EXIT_TIMEOUT = 124
/**
 * 128 plus signal number 9, following the shell convention for a process killed by SIGKILL.
 */
private const val EXIT_SIGKILL = 128 + 9
private const val EXIT_LAUNCHER_ERROR = 125
private const val FALLBACK_GRACE_MS = 10_000L

/**
 * The share limits are 500 MiB and 20 files.
 */
const val SHARE_MAX_BYTES = 500L * 1024 * 1024
const val SHARE_MAX_FILES = 20

val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")

// Single daemon thread that starts sandbox processes.
internal val launcherThread =
    Executors
        .newSingleThreadExecutor { r -> Thread(r, "mika-sandbox-launcher").apply { isDaemon = true } }
        .asCoroutineDispatcher()

// Closes stdin, asks the process to exit and kills it if it is still alive after the grace period.
internal fun stopNow(p: Process) {
    runCatching { p.outputStream.close() }
    p.destroy()
    // The first wait gives the process DESTROY_GRACE_MS to exit after destroy.
    if (!p.waitFor(DESTROY_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        p.destroyForcibly()
        // The second wait after the forced kill is also bounded, and its result is ignored.
        p.waitFor(DESTROY_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}

/**
 * The on-device [SandboxPort]: commands, processes and terminal shells run in the sandbox
 * rootfs, with the conversation's workspace mounted at `/workspace`.
 */
class AndroidSandbox(
    internal val dirs: SandboxDirs,
    private val currentStatus: () -> SandboxStatus,
    // The system's current DNS servers, written to the rootfs resolv.conf.
    private val dnsServers: () -> List<String>,
    private val bridges: Boolean = false,
    private val version: String = "",
    // Saves a file to Downloads. Null: sharing is unavailable and share() fails.
    private val exporter: (suspend (GatedFile, String) -> SharedFile)? = null,
    private val onShared: (SharedFile) -> Unit = {},
    private val sync: suspend () -> Unit = {},
    // The bundled skill files, keyed by their path.
    private val skillFiles: () -> Map<String, ByteArray> = { emptyMap() },
    // Starts preparing the environment; null when there is nothing to wait for.
    private val startPreparing: () -> Job? = { null },
    // Runtime network switch. Null: the port's default decides.
    private val allowNetwork: (() -> Boolean)? = null,
    // The configured proxy, handed to commands that have network access.
    private val proxy: () -> String = { "" },
    // The bundled `mika` client script; null when none is bundled. Read lazily.
    private val clientScript: () -> ByteArray? = { null },
) : SandboxPort {

    /** Wired onto the app's sandbox state. */
    constructor(
        context: Context,
        state: SandboxState,
        onShared: (SharedFile) -> Unit = {},
    ) : this(
        dirs = SandboxDirs(context),
        currentStatus = { state.status.value },
        dnsServers = { dns(context) },
        bridges = true,
        version = versionOf(context),
        exporter = ShareExporter(context)::export,
        onShared = onShared,
        sync = { SkillsSync.sync(context, state) },
        skillFiles = { SkillsSync.bundled },
        startPreparing = { RuntimePreparer.ensure(context, true) },
        allowNetwork = { state.networkAllowed },
        proxy = { NetProxyStore.get(context).get().orEmpty() },
        // No bundled client reads as none.
        clientScript = { kotlin.runCatching { context.assets.open("sandbox/mika").use { it.readBytes() } }.getOrNull() },
    )

    override val tree: SandboxTree get() = dirs.tree

    override fun status(): SandboxStatus = currentStatus()

    override fun networkAllowed(): Boolean =
        allowNetwork?.invoke() ?: super.networkAllowed()

    /**
     * Returns at once when ready or unsupported; otherwise starts preparing and waits up to
     * [timeoutMs]. The timeout only ends the wait, not the preparation.
     */
    override suspend fun awaitReady(timeoutMs: Long): SandboxStatus {
        val s = status()
        if (s is SandboxStatus.Ready || s is SandboxStatus.Unsupported) return s
        val setup = startPreparing() ?: return status()
        withTimeoutOrNull(timeoutMs) { setup.join() }
        return status()
    }

    override suspend fun run(
        workspace: String, argv: List<String>, cwd: String?,
        timeoutMs: Long, onProgress: (String) -> Unit,
    ): CommandResult = runWithPhone(workspace, argv, cwd, timeoutMs, onProgress, null)

    // With a [PhoneCommandHandler] the bridge also serves phone commands.
    override suspend fun runWithPhone(
        workspace: String, argv: List<String>, cwd: String?,
        timeoutMs: Long, onProgress: (String) -> Unit, phone: PhoneCommandHandler?,
    ): CommandResult {
        val network = (status() as? SandboxStatus.Ready)?.network == true
        val rel = cwd?.takeIf { it.isNotEmpty() }?.let { dir ->
            SandboxPaths.normalize(dir)
                ?.takeIf { SandboxPaths.isWritable(it) }
                ?.removePrefix("/workspace")?.trimStart('/')
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "cwd must be a directory inside /workspace.",
                    recoverable = true,
                )
        } ?: ""
        prepare()
        val timeoutSec = ((timeoutMs + 999) / 1000).coerceIn(1, 3600).toInt()

        // The outer limit gives the launcher's own timeout 10 s to report first.
        val outcome = tree.shared {
            val ws = withContext(Dispatchers.IO) {
                if (network) writeResolvConf()
                syncClientScript()
                dirs.workspace(workspace).also { File(it, rel).mkdirs() }
            }
            val launcherCmd = ProcRunner.argv(dirs, ws, rel, timeoutSec, network, standIns(), argv)
            // The bridge only serves the optional `mika` client; a command still runs without it.
            val bridge = if (bridges) runCatching { bridgeFor(workspace, network, onProgress, phone).open() }
                .onFailure { Log.w(TAG, "sandbox bridge unavailable", it) }.getOrNull() else null
            try {
                launch(
                    launcherCmd,
                    ProcRunner.env(dirs, bridge?.name, bridge?.token, workspace, if (network) proxy() else ""),
                    timeoutSec * 1000L + 10_000L,
                )
            } finally {
                bridge?.close()
            }
        }
        // The command may have changed the workspace size.
        sizes.remove(workspace)
        val text = String(outcome.output, Charsets.UTF_8)
        // 125 with the launcher's own last line: network isolation is unavailable, as opposed
        // to a script that exits 125 by itself.
        if (outcome.exitCode == 125) {
            val reason = text.trimEnd().lineSequence().lastOrNull() ?: ""
            if (reason.startsWith("mikarun: network isolation unavailable")) {
                throw SandboxError(
                    "sandbox_network_isolation_unavailable",
                    "The sandbox cannot cut off the network on this device, so " +
                        "commands are refused while network access is off. ($reason)",
                )
            }
        }
        // The launcher exits 124 on its own timeout; a script's own 124 ends well before the limit.
        val signals = outcome.timedOut || launcherTimedOut(outcome.exitCode, outcome.durationMs, timeoutSec)
        return CommandResult(
            exitCode = if (outcome.timedOut) 124 else outcome.exitCode,
            timedOut = signals,
            cancelled = !signals && outcome.exitCode == 137,
            durationMs = outcome.durationMs,
            text = text,
            droppedBytes = outcome.droppedBytes,
            network = network,
        )
    }

    override suspend fun openProcess(
        workspace: String, argv: List<String>, cwd: String?,
    ): SandboxProcess {
        val network = (status() as? SandboxStatus.Ready)?.network == true
        val rel = cwd?.takeIf { it.isNotEmpty() }?.let { dir ->
            SandboxPaths.normalize(dir)
                ?.takeIf { SandboxPaths.isWritable(it) }
                ?.removePrefix("/workspace")?.trimStart('/')
                ?: throw SandboxError(
                    "path_outside_workspace",
                    "cwd must be a directory inside /workspace.",
                    recoverable = true,
                )
        } ?: ""
        prepare()
        val launched = AtomicReference<Process?>(null)
        // Revoking the lease stops the process once it runs.
        val lease = tree.lease { launched.get()?.let { stopNow(it) } }
        try {
            val p = tree.shared {
                val ws = withContext(Dispatchers.IO) {
                    if (network) writeResolvConf()
                    syncClientScript()
                    dirs.workspace(workspace).also { File(it, rel).mkdirs() }
                }
                val cmd = ProcRunner.argv(dirs, ws, rel, 3600, network, standIns(), argv)
                val env = ProcRunner.env(dirs, null, null, workspace, if (network) proxy() else "")
                val started = withContext(launcherThread + NonCancellable) {
                    ProcessBuilder(cmd).apply { environment().putAll(env) }.start()
                }
                launched.set(started)
                // The lease may have been revoked while the process was starting.
                if (lease.revoked) {
                    stopNow(started)
                    throw SandboxError(
                        "sandbox_busy",
                        "The sandbox is being reset; try again later.",
                        recoverable = true,
                    )
                }
                started
            }
            return SandboxProcessHandle(p, lease)
        } catch (t: Throwable) {
            launched.get()?.let { stopNow(it) }
            lease.close()
            throw t
        }
    }

    /** Opens an interactive shell sized to the terminal's grid. */
    override suspend fun openShell(workspace: String, cols: Int, rows: Int): SandboxShell {
        val ready = status() as? SandboxStatus.Ready
            ?: throw SandboxError("sandbox_unavailable", tr(R.string.sandbox_not_ready), recoverable = true)
        // The terminal needs at least 500 MB of free space to open.
        if (freeBytes() < 524_288_000L) {
            throw SandboxError(
                "storage_low",
                "The phone has less than 500 MB free, so the terminal cannot open.",
                recoverable = false,
            )
        }
        val network = ready.network
        val cols = cols.coerceIn(1, 1000)
        val rows = rows.coerceIn(1, 1000)
        prepare()
        // Carries the terminal size to the shell.
        val sizeFile = File(dirs.tmp, "${UUID.randomUUID()}.size")
        val launched = AtomicReference<Process?>(null)
        val revoked = MutableStateFlow(false)
        val exitCode = CompletableDeferred<Int>()
        val lease = tree.lease {
            revoked.value = true
            launched.get()?.let { stopNow(it) }
        }
        try {
            val shell = tree.shared {
                val ws = withContext(Dispatchers.IO) {
                    sizeFile.writeText("$cols $rows")
                    if (network) writeResolvConf()
                    syncClientScript()
                    dirs.workspace(workspace).also { it.mkdirs() }
                }
                val shellCmd = ProcRunner.argv(
                    dirs, ws, "", 0, network, standIns(), listOf("/bin/sh"),
                    container = true, cols = cols, rows = rows, sizeFile = sizeFile,
                )
                val shellEnv = ProcRunner.env(
                    dirs, null, null, workspace,
                    if (network) proxy() else "", interactive = true,
                )
                val p = withContext(launcherThread + NonCancellable) {
                    ProcessBuilder(shellCmd).apply { environment().putAll(shellEnv) }.start()
                        .also { launched.set(it) }
                }
                if (lease.revoked) {
                    stopNow(p)
                    throw SandboxError(
                        "sandbox_busy",
                        "The sandbox is being reset; try again later.",
                        recoverable = true,
                    )
                }
                p
            }
            thread(
                isDaemon = true,
                name = "mika-terminal-wait",
            ) {
                val code = runCatching { shell.waitFor() }.getOrDefault(-1)
                lease.close()
                synchronized(sizeFile) {
                    runCatching { sizeFile.delete() }
                }
                exitCode.complete(code)
            }
            return SandboxShellHandle(shell, exitCode, revoked.asStateFlow(), sizeFile)
        } catch (t: Throwable) {
            launched.get()?.let { stopNow(it) }
            lease.close()
            runCatching { sizeFile.delete() }
            throw t
        }
    }

    override fun hostPath(workspace: String, sandboxPath: String, forWrite: Boolean): File? {
        val sandboxPath = SandboxPaths.normalize(sandboxPath) ?: return null
        return when {
            SandboxPaths.isWritable(sandboxPath) -> SandboxPaths.resolveHost(
                dirs.workspace(workspace),
                sandboxPath.removePrefix("/workspace").trimStart('/'),
            )
            !forWrite -> SandboxPaths.resolveHost(
                dirs.skills,
                sandboxPath.removePrefix("/opt/mika/skills").trimStart('/'),
            )
            else -> null
        }
    }

    override val files: WorkspaceFileGate get() = dirs.gate

    override fun hostRoot(
        workspace: String, normalized: String, forWrite: Boolean,
    ): Pair<File, String>? = when {
        SandboxPaths.isWritable(normalized) -> {
            val root = dirs.workspace(workspace)
            if (forWrite) root.mkdirs()
            root to normalized.removePrefix("/workspace").trimStart('/')
        }
        forWrite -> null
        else -> dirs.skills to normalized.removePrefix("/opt/mika/skills").trimStart('/')
    }

    /** Whether an upload may target [sandboxPath]: outside the workspace, missing, or readable. */
    fun uploadCheck(workspace: String, sandboxPath: String): WorkspacePathCheck {
        if (hostPath(workspace, sandboxPath, true) == null) return WorkspacePathCheck.Outside
        val normalized = SandboxPaths.normalize(sandboxPath) ?: return WorkspacePathCheck.Outside
        val (root, rel) = hostRoot(workspace, normalized, false) ?: return WorkspacePathCheck.Outside
        return try {
            files.openRead(root, rel).close()
            WorkspacePathCheck.Ok
        } catch (e: SandboxError) {
            if (e.code == "path_outside_workspace") WorkspacePathCheck.Outside else WorkspacePathCheck.NotFound
        }
    }

    private val quota = ShareQuota()

    private val sizes = ConcurrentHashMap<String, SizeEntry>()

    override suspend fun share(file: File, name: String): String {
        val exporter = exporter ?: throw SandboxError(
            "share_unavailable",
            "Saving files to Downloads is not available in this version.",
        )
        val (root, rel) = withContext(Dispatchers.IO) { workspaceOf(file) }
            ?: throw SandboxError(
                "path_outside_workspace",
                "Only files inside /workspace can be shared.",
                recoverable = true,
            )
        // The opened file is closed however the export ends.
        return withContext(Dispatchers.IO) { files.openRead(root, rel) }.use { f ->
            // Reserve the file's size up front, then settle to the size actually saved.
            val reserved = f.size
            quota.reserve(reserved)
            val shared = try {
                exporter(f, name)
            } catch (t: Throwable) {
                quota.release(reserved)
                throw mapExportError(t)
            }
            quota.settle(reserved, shared.size)
            onShared(shared)
            shared.savedAs
        }
    }

    // Turns export failures into errors the caller can report; cancellation passes through.
    private fun mapExportError(e: Throwable): Throwable {
        if (e !is CancellationException && e !is SandboxError) {
            if (e is FileTooLarge) {
                return SandboxError("file_too_large", "At most 100 MB can be shared.", recoverable = true)
            }
            if (e is Exception) {
                Log.w("AndroidSandbox", "export to Downloads failed", e)
                return SandboxError("share_failed", "Saving to Downloads failed.", recoverable = true)
            }
        }
        return e
    }

    /**
     * The workspace directory holding [file] and the file's path relative to it, or null
     * when the file is not inside a workspace.
     */
    private fun workspaceOf(file: File): Pair<File, String>? {
        val root = dirs.work.canonicalFile
        val canonical = file.canonicalFile
        val rel = canonical.toRelativeString(root)
            .takeIf { !it.startsWith("..") && it.isNotEmpty() && !File(it).isAbsolute }
            ?: return null
        val key = rel.substringBefore(File.separatorChar)
            .takeIf { it != rel } ?: return null
        return File(root, key) to rel.substringAfter(File.separatorChar)
            .replace(File.separatorChar, '/')
    }

    override fun freeBytes(): Long =
        (dirs.root.takeIf { it.exists() } ?: dirs.root.parentFile)?.usableSpace ?: 0L

    override fun workspaceBytes(workspace: String): Long {
        val now = System.currentTimeMillis()
        // Sizes are cached for a minute.
        sizes[workspace]?.takeIf { now - it.at < 60_000 }?.let { return it.bytes }
        val bytes = treeBytes(dirs.workspace(workspace).toPath())
        sizes[workspace] = SizeEntry(bytes, now)
        return bytes
    }

    // Saves output to the next free /workspace/.mika/out-N.txt.
    @Synchronized
    override fun saveOutput(workspace: String, text: String): String {
        val workspaceRoot = dirs.workspace(workspace).also { it.mkdirs() }
        val stable = files.list(workspaceRoot, ".mika")
            .mapNotNull { OUT_NAME.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
        // Count up until a free number turns up.
        var next = (stable.maxOrNull() ?: 0) + 1
        repeat(100) {
            val path = ".mika/out-$next.txt"
            try {
                files.createNew(workspaceRoot, path, ".mika").use { created ->
                    created.write(text.toByteArray(Charsets.UTF_8))
                }
                return "/workspace/$path"
            } catch (e: SandboxError) {
                if (e.code != "file_exists") throw IOException("cannot save output: ${e.code}")
            }
            next++
        }
        throw IOException("cannot save output: too many files")
    }

    override fun scriptManifest(skillPath: String): List<ScriptEntry> =
        skillFiles()["$skillPath/scripts/manifest.json"]
            ?.let { ScriptManifest.parse(it.toString(Charsets.UTF_8)) }
            ?: emptyList()

    /** Syncs the skills, best effort: a failed sync does not block the launch. */
    override suspend fun prepare() {
        try {
            sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("AndroidSandbox", "skill sync failed", e)
        }
    }

    private class SizeEntry(val bytes: Long, val at: Long)

    private val bundledClient: ByteArray? by lazy(clientScript)

    /** Installs the bundled `mika` client in the rootfs unless an identical executable is there. */
    internal fun syncClientScript() {
        val bytes = bundledClient ?: return
        val rel = "usr/local/bin/mika"
        val current = runCatching {
            dirs.gate.openRead(dirs.rootfs, rel).use {
                it.size == bytes.size.toLong() && it.read(0, bytes.size).contentEquals(bytes)
            }
        }.getOrDefault(false)
        if (!current || !File(dirs.rootfs, rel).canExecute()) {
            // 493 = rwxr-xr-x
            dirs.gate.replace(dirs.rootfs, rel, bytes, 493)
        }
    }

    // On a mismatch the skills are synced once and checked again.
    override suspend fun verifyScript(skillPath: String, file: String): Boolean {
        val rel = "$skillPath/$file"
        val expected = skillFiles()[rel] ?: return false
        if (Dispatchers.IO { SkillsSync.matches(dirs, rel, expected) }) return true
        prepare()
        return Dispatchers.IO { SkillsSync.matches(dirs, rel, expected) }
    }

    private fun bridgeFor(
        workspace: String, network: Boolean, onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ) = SandboxBridge(
        onProgress = onProgress,
        share = { path, name ->
            val (f, n) = withContext(Dispatchers.IO) {
                val host = hostPath(workspace, path, false)
                    ?: throw SandboxError(
                        "path_outside_workspace",
                        "Only files inside /workspace can be shared.",
                        recoverable = true,
                    )
                host to name
            }
            share(f, n)
        },
        info = {
            buildJsonObject {
                put("version", version)
                put("network", network)
                put("workspace", "/workspace")
            }
        },
        // Phone commands are served only with a handler.
        phone = phone?.let { it::phonePhase },
    )

    internal fun launcherTimedOut(exitCode: Int, durationMs: Long, timeoutSec: Int): Boolean =
        exitCode == 124 && durationMs >= timeoutSec * 1000L - 500L

    private fun standIns(): List<String> = dirs.procStandIns.list()?.sorted() ?: emptyList()

    // Writes the system's current DNS servers to the rootfs, falling back to defaults.
    internal fun writeResolvConf() {
        val servers = (runCatching { dnsServers() }.getOrNull() ?: emptyList())
            .ifEmpty { FALLBACK_DNS }
        val bytes = servers.joinToString("") { "nameserver $it\n" }.toByteArray(Charsets.UTF_8)
        files.replace(dirs.rootfs, "etc/resolv.conf", bytes)
    }

    companion object {
        private val OUT_NAME = Regex("^out-(\\d+)\\.txt$")

        // The app's version name, or empty when it cannot be read.
        private fun versionOf(context: Context): String = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()

        /** The DNS servers of the active network. */
        internal fun dns(context: Context): List<String> {
            val cm = context.getSystemService(ConnectivityManager::class.java)
                ?: return emptyList()
            val net = cm.activeNetwork ?: return emptyList()
            val lp = cm.getLinkProperties(net) ?: return emptyList()
            return lp.dnsServers.mapNotNull { it.hostAddress }
        }

        /** The bytes of all files in a tree, without following symlinks. */
        internal fun treeBytes(root: Path): Long {
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return 0
            var total = 0L
            val visitor =
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(
                        file: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        if (attrs.isRegularFile) total += attrs.size()
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(
                        file: Path,
                        exc: IOException,
                    ): FileVisitResult = FileVisitResult.CONTINUE
                }
            Files.walkFileTree(root, visitor)
            return total
        }

        /** Runs [cmd] to completion and collects its output; cancellation abandons the process. */
        internal suspend fun launch(
            cmd: List<String>, env: Map<String, String>, limitMs: Long,
            start: (ProcessBuilder) -> Process = { it.start() },
        ): ProcOutcome {
            val begin = System.nanoTime()
            var started: Process? = null
            try {
                // Starting is not cancellable, so a spawned process is never lost.
                withContext(launcherThread + NonCancellable) {
                    started = start(
                        ProcessBuilder(cmd).redirectErrorStream(true).apply { environment().putAll(env) },
                    )
                }
            } catch (e: CancellationException) {
                started?.let { abandon(it) }
                throw e
            }
            val process = started!!
            val collector = OutputCollector()
            val reader =
                thread(
                    isDaemon = true,
                    name = "mika-sandbox-output",
                ) {
                    runCatching { process.inputStream.use { stream -> collector.drain(stream) } }
                }
            try {
                coroutineContext.ensureActive()
                process.outputStream.close() // The command gets EOF on stdin.
                val finished = runInterruptible(Dispatchers.IO) { process.waitFor(limitMs, TimeUnit.MILLISECONDS) }
                if (!finished) process.destroyForcibly()
                val code = runInterruptible(Dispatchers.IO) { process.waitFor() }
                runInterruptible(Dispatchers.IO) { reader.join(2_000) }
                // A background child may still hold the pipe open; closing it ends the reader.
                if (reader.isAlive) {
                    runCatching { process.inputStream.close() }
                }
                val (output, dropped) = collector.snapshot()
                return ProcOutcome(code, output, dropped, !finished, (System.nanoTime() - begin) / 1_000_000)
            } catch (e: CancellationException) {
                abandon(process)
                throw e
            }
        }

        /** Asks the process to stop, then kills it if it is still running after 3 s. */
        private fun abandon(p: Process) {
            p.destroy()
            thread(
                isDaemon = true,
                name = "mika-sandbox-reaper",
            ) {
                if (!p.waitFor(3000, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly()
                }
            }
        }
    }
}
