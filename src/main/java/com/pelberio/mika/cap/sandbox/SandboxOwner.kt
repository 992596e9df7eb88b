/*
 * What the application object provides to the sandbox code: the one tree gate and the one
 * sandbox state of the process.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.workspace.SandboxTree

interface SandboxOwner {
    val sandboxTree: SandboxTree
    val sandboxState: SandboxState
}
