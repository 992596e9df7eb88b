/*
 * The two kinds of file the library lists: inputs, workspace files handed to the AI through a
 * message's attachment lines, and outputs, files the AI shared out to Downloads. Each keeps every
 * place it appeared.
 */
package com.pelberio.mika.chat

sealed interface LibraryFile {
    /** The newest time among the file's sources; null when none has a time. */
    val latestAtMs: Long?

    /** A workspace file at [path] (a /workspace/... path) that messages attached. */
    data class Input(val path: String, val sources: List<InputSource>) : LibraryFile {
        val name: String get() = path.substringAfterLast('/')
        override val latestAtMs: Long? get() = sources.mapNotNull { it.source.atMs }.maxOrNull()
    }

    /** A file the AI shared, as recorded with the turns that shared it. */
    data class Output(val sources: List<OutputSource>) : LibraryFile {
        override val latestAtMs: Long? get() = sources.mapNotNull { it.source.atMs }.maxOrNull()
    }

    /** One message that attached an input, with the size label its attachment line gave. */
    data class InputSource(val source: FileSource, val sizeLabel: String)

    /** One turn that shared an output, with the file as recorded there. */
    data class OutputSource(val source: FileSource, val file: SharedFile)
}
