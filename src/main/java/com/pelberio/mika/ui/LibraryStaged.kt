package com.pelberio.mika.ui

/** One file the Library staged as an attachment, paired with its [source] handle and the [release]
 *  callback to run once the staged file is no longer needed. */
data class LibraryStaged(
    val attachment: PendingAttachment,
    val source: LibraryFileHandle,
    val release: () -> Unit,
)
