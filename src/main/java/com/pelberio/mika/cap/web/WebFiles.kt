/*
 * Files web pages hand Mika. A download first lands in filesDir/web-files, named by the page,
 * and is then moved on into the conversation's workspace under downloads/; while it is written
 * there it carries a .part suffix. clearStale, run at startup, removes staged files older than a
 * day and the .part files an interrupted download left in the workspaces (through the gate, so a
 * link the sandbox planted is never followed).
 */
package com.pelberio.mika.cap.web

import android.content.Context
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

object WebFiles {
    private const val STAGE = "web-files"
    private const val DOWNLOADS = "downloads"
    private const val PART = ".part"
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    /** Where downloads wait before they reach a workspace. */
    fun stage(context: Context): File = File(context.filesDir, STAGE).also { it.mkdirs() }

    /** Drops staged files older than a day and unfinished downloads in every workspace. */
    fun clearStale(context: Context, gate: WorkspaceFileGate) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        stage(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.deleteRecursively() }
        val work = SandboxDirs(context).work
        for (ws in work.listFiles()?.filter { it.isDirectory }.orEmpty()) {
            for (name in gate.list(ws, DOWNLOADS).filter { it.endsWith(PART) }) {
                runCatching { gate.openRead(ws, "$DOWNLOADS/$name").use { it.delete() } }
            }
        }
    }
}
