/*
 * Saves screenshots the agent asked to keep into the conversation's workspace. The path must be a
 * new .png file under /workspace; the workspace is read when a shot is saved, not when this store
 * is made.
 */
package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.workspace.SandboxError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes PNGs into the current workspace through [port]. */
class WorkspaceScreenshots(
    private val port: SandboxPort,
    private val workspace: () -> String,
) {
    /** Writes [png] at the sandbox path [path] and returns that path; a bad path throws [SandboxError]. */
    suspend fun save(path: String, png: ByteArray): String? = withContext(Dispatchers.IO) {
        if (!path.endsWith(".png", ignoreCase = true)) {
            throw SandboxError("invalid_path", "savePath must end with .png.", recoverable = true)
        }
        val file = port.hostPath(workspace(), path, forWrite = true)
            ?: throw SandboxError("path_outside_workspace", "savePath must be inside /workspace.", recoverable = true)
        if (file.exists()) {
            throw SandboxError("file_exists", "A file already exists at $path; choose a new name.", recoverable = true)
        }
        file.parentFile?.mkdirs()
        file.writeBytes(png)
        path
    }
}
