/*
 * The sandbox's directories under filesDir/sandbox: the rootfs, one workspace per conversation
 * under work/, the synced skills, scratch files in tmp/ and the stand-in files bound over /proc
 * entries. It also hands out the app-wide tree gate and the link-refusing file gate.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

class SandboxDirs(val root: File, val tree: SandboxTree) {

    constructor(context: Context) : this(
        File(context.applicationContext.filesDir, "sandbox"),
        (context.applicationContext as SandboxOwner).sandboxTree,
    )

    val rootfs: File get() = File(root, "rootfs")
    val work: File get() = File(root, "work")
    val skills: File get() = File(root, "skills")
    val tmp: File get() = File(root, "tmp").also { it.mkdirs() }

    /** Files bound over /proc entries that the sandbox may not read from the real device. */
    val procStandIns: File get() = File(root, "proc")

    val gate: WorkspaceFileGate get() = GATE

    /** The host directory of conversation [workspace]'s /workspace. */
    fun workspace(workspace: String): File = File(work, workspace)

    /** Makes sure everything bound into the sandbox for workspace [dir] exists. */
    fun ensureBindSources(dir: File) {
        dir.mkdirs()
        skills.mkdirs()
        procStandIns.mkdirs()
        File(rootfs, "workspace").mkdirs()
        File(rootfs, "opt/mika/skills").mkdirs()
    }

    private companion object {
        val GATE = WorkspaceFileGate()
    }
}
