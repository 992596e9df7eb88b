/*
 * The answer to "may this workspace path be read for an upload": it is a readable file inside the
 * workspace, it lies outside the workspace, or it does not exist there.
 */
package com.pelberio.mika.core.workspace

/** Result of checking a sandbox path against the conversation's workspace. */
enum class WorkspacePathCheck { Ok, Outside, NotFound }
