/*
 * Measures how much space the sandbox takes: the runtime, the synced skills, scratch files and
 * each conversation's workspace, named by its conversation and marked busy while a task of that
 * conversation runs. Clearing empties a workspace (or every idle one) but never a busy one.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.chat.ConversationSummary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One workspace directory; [conversationId] and [title] are null when no conversation owns it. */
data class WorkspaceUsage(
    val workspace: String,
    val conversationId: String?,
    val title: String?,
    val bytes: Long,
    val busy: Boolean,
)

data class SandboxUsage(
    val runtimeBytes: Long,
    val skillsBytes: Long,
    val tmpBytes: Long,
    val workspaces: List<WorkspaceUsage>,
) {
    val workspaceBytes: Long get() = workspaces.sumOf { it.bytes }
}

class SandboxUsageReader(
    private val dirs: SandboxDirs,
    private val conversations: () -> List<ConversationSummary>,
    private val busy: () -> List<String>,
) {
    /** Walks the sandbox tree; largest workspaces first. */
    fun load(): SandboxUsage {
        val byId = conversations().associateBy { it.id }
        val active = busy().toSet()
        val workspaces = dirs.work.listFiles()?.filter { it.isDirectory }.orEmpty().map { dir ->
            val owner = byId[dir.name]
            WorkspaceUsage(
                workspace = dir.name,
                conversationId = owner?.id,
                title = owner?.title,
                bytes = sizeOf(dir),
                busy = dir.name in active,
            )
        }.sortedByDescending { it.bytes }
        return SandboxUsage(sizeOf(dirs.rootfs), sizeOf(dirs.skills), sizeOf(File(dirs.root, "tmp")), workspaces)
    }

    /** Empties [ws]'s directory, keeping the directory itself; a busy workspace is left alone. */
    suspend fun clearWorkspace(ws: WorkspaceUsage) = withContext(Dispatchers.IO) {
        if (ws.workspace in busy()) return@withContext
        dirs.workspace(ws.workspace).listFiles()?.forEach { deleteNoFollow(it) }
    }

    /** Empties every workspace that no running task uses. */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        val active = busy().toSet()
        dirs.work.listFiles()?.filter { it.isDirectory && it.name !in active }?.forEach { dir ->
            dir.listFiles()?.forEach { deleteNoFollow(it) }
        }
    }

    /** Symbolic links are counted as themselves, not followed. */
    private fun sizeOf(f: File): Long =
        if (!f.exists()) 0L else f.walkTopDown().onEnter { !java.nio.file.Files.isSymbolicLink(it.toPath()) || it == f }
            .filter { it.isFile }.sumOf { it.length() }
}

/** Deletes [f] and what it holds; a symbolic link is removed itself, not followed. */
internal fun deleteNoFollow(f: File) {
    if (!java.nio.file.Files.isSymbolicLink(f.toPath()) && f.isDirectory) f.listFiles()?.forEach { deleteNoFollow(it) }
    f.delete()
}
