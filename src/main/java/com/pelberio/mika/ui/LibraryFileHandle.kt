/*
 * What a library row acts on: an input file inside a conversation's workspace, or an output file
 * already exported to Downloads.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile

sealed interface LibraryFileHandle {
    /** The file at [path] (a /workspace/... path) in the workspace of [conversationId]. */
    data class Workspace(val conversationId: String, val path: String) : LibraryFileHandle

    /** A shared file, read through its content uri. */
    data class Exported(val file: SharedFile) : LibraryFileHandle
}
