/*
 * What loadLibraryData read: the file snapshot (null when it could not be read), the conversation
 * titles, and whether any read failed.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.FileLibrarySnapshot

internal data class LibraryLoadResult(
    val snapshot: FileLibrarySnapshot?,
    val titles: Map<String, String>,
    val partial: Boolean,
)
