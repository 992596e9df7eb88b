/*
 * One reading of the file library: every file found, and whether some conversation could not be
 * read (so the list may be incomplete).
 */
package com.pelberio.mika.chat

data class FileLibrarySnapshot(
    val files: List<LibraryFile>,
    val hasReadFailures: Boolean,
)
