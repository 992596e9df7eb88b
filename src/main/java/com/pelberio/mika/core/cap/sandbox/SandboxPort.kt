/*
 * The port of the on-device sandbox as the agent's tools use it: its status, waiting for it to be
 * ready, running a command in a conversation's workspace, and mapping a sandbox path to the host
 * file behind it.
 */
package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.knowledge.ScriptEntry
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

/** Runs commands in the sandbox, with the conversation's workspace at `/workspace`. */
interface SandboxPort {
    fun status(): SandboxStatus

    /** Whether commands may reach the network; by default what the status says. */
    fun networkAllowed(): Boolean = (status() as? SandboxStatus.Ready)?.network == true

    /** Starts preparing when needed and waits up to [timeoutMs]; returns the status then. */
    suspend fun awaitReady(timeoutMs: Long): SandboxStatus

    /** Runs [argv] in [workspace], in [cwd] under /workspace when given; [onProgress] gets output as it comes. */
    suspend fun run(
        workspace: String, argv: List<String>, cwd: String?,
        timeoutMs: Long, onProgress: (String) -> Unit,
    ): CommandResult

    /** The host file behind [sandboxPath], or null when the path may not be used ([forWrite]: only /workspace). */
    fun hostPath(workspace: String, sandboxPath: String, forWrite: Boolean): File?

    /** The shared/exclusive gate over the sandbox's files. */
    val tree: SandboxTree

    /** The link-refusing access to the sandbox's files. */
    val files: WorkspaceFileGate

    /** Like [run]; with a [phone] handler the command may also drive the phone. */
    suspend fun runWithPhone(
        workspace: String, argv: List<String>, cwd: String?,
        timeoutMs: Long, onProgress: (String) -> Unit, phone: PhoneCommandHandler?,
    ): CommandResult

    /** Starts [argv] in [workspace] and hands back its streams. */
    suspend fun openProcess(workspace: String, argv: List<String>, cwd: String?): SandboxProcess

    /** Opens an interactive shell in [workspace] with a [cols] x [rows] terminal. */
    suspend fun openShell(workspace: String, cols: Int, rows: Int): SandboxShell

    /** The host directory behind the [normalized] sandbox path and the path relative to it. */
    fun hostRoot(workspace: String, normalized: String, forWrite: Boolean): Pair<File, String>?

    /** Saves a workspace [file] to the user's Downloads as [name]; returns where it was saved. */
    suspend fun share(file: File, name: String): String

    fun freeBytes(): Long

    fun workspaceBytes(workspace: String): Long

    /** Saves long command output in the workspace and returns its sandbox path. */
    fun saveOutput(workspace: String, text: String): String

    /** The scripts a bundled skill declares. */
    fun scriptManifest(skillPath: String): List<ScriptEntry>

    /** Brings the sandbox's bundled content up to date before a launch. */
    suspend fun prepare()

    /** Whether the skill script [file] in the sandbox is the bundled one. */
    suspend fun verifyScript(skillPath: String, file: String): Boolean
}
