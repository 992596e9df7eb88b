/*
 * What the chat view model answers the file library with: which picked files to import (a plan),
 * how a batch merged into a draft, and how adding one file went.
 */
package com.pelberio.mika.ui

/** The files to copy in, and how many picks were repeats or found no room in the tray. */
data class LibraryAddPlan(
    val toImport: List<LibraryFileHandle>,
    val duplicates: Int,
    val overLimit: Int,
)

/** A merged batch: files added, repeats dropped, copies refused for a full tray, or no draft to add to. */
data class LibraryMergeResult(
    val added: Int,
    val duplicates: Int,
    val full: Int,
    val unavailable: Boolean,
)

/** How adding one library file to a draft went. */
enum class LibraryAttachmentResult { Added, Full, Unavailable }
