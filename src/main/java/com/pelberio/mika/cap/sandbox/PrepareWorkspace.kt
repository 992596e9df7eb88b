/*
 * Prepares a sandbox workspace before a shell runs. It records the terminal size, ensures the bind
 * sources and client script are in place, and writes resolver configuration only when networking
 * is on. It returns the workspace directory.
 */
package com.pelberio.mika.cap.sandbox

import java.io.File

// Writes the terminal size to [sizeFile], makes sure the workspace's bind sources
// exist, syncs the client script and, when the network is enabled, writes the
// resolver configuration.
internal suspend fun prepareWorkspace(
    sizeFile: File,
    columns: Int,
    rows: Int,
    sandbox: AndroidSandbox,
    workspace: String,
    network: Boolean,
): File {
    sizeFile.parentFile?.mkdirs()
    // The size is written as columns, a space and rows, for example "80 24".
    sizeFile.writeText("$columns $rows")
    val dir = sandbox.dirs.workspace(workspace)
    sandbox.dirs.ensureBindSources(dir)
    sandbox.syncClientScript()
    if (network) sandbox.writeResolvConf()
    // The same directory that ensureBindSources prepared is returned.
    return dir
}
