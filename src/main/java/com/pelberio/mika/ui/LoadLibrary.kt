/*
 * Builds the library screen's rows. loadLibraryData returns a file snapshot, which may be missing,
 * plus titles. Each input or output file becomes one row describing its newest source, and rows
 * are sorted newest first. A null snapshot yields no rows and sets loadFailed.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.FileLibrary
import com.pelberio.mika.chat.LibraryFile

internal fun loadLibrary(store: ConversationStore, vm: ChatViewModel, drafts: List<ConversationSummary>): LibraryLoaded {
    // Titles are supplied as lambdas so loadLibraryData can load them when needed, while draft
    // titles are read from the state right away.
    val result = loadLibraryData(
        snapshot = { FileLibrary(store).snapshot() },
        titles = { vm.withDrafts(store.list()).associate { it.id to ChatCopy.plainTitle(it.title) } },
        draftTitles = drafts.associate { it.id to ChatCopy.plainTitle(it.title) },
        fallbackTitle = { id -> store.title(id)?.let { ChatCopy.plainTitle(it) } },
    )
    val rows = result.snapshot?.files.orEmpty().mapNotNull { file ->
            when (file) {
                is LibraryFile.Input -> {
                    // The newest source wins, null timestamps rank lowest, and a file with no
                    // sources is dropped. For example, atMs 5, null and 9 selects 9.
                    val latest = file.sources.maxByOrNull { it.source.atMs ?: Long.MIN_VALUE } ?: return@mapNotNull null
                    // Input rows can be removed and open the file inside the workspace of the
                    // newest source's conversation.
                    LibraryRow(
                        key = LibrarySelection.inputKey(latest.source.conversationId, file.path),
                        name = file.name,
                        size = latest.sizeLabel,
                        at = file.latestAtMs,
                        conversations = file.sources.map { it.source.conversationId }.distinct(),
                        input = true,
                        handle = LibraryFileHandle.Workspace(latest.source.conversationId, file.path),
                        source = latest.source,
                    )
                }
                is LibraryFile.Output -> {
                    val latest = file.sources.maxByOrNull { it.source.atMs ?: Long.MIN_VALUE } ?: return@mapNotNull null
                    // Output rows take their name and size from the newest exported file and
                    // cannot be removed.
                    LibraryRow(
                        key = LibrarySelection.outputKey(latest.file, latest.source),
                        name = latest.file.name,
                        size = ChatViewModel.sizeLabel(latest.file.size),
                        at = file.latestAtMs,
                        conversations = file.sources.map { it.source.conversationId }.distinct(),
                        input = false,
                        handle = LibraryFileHandle.Exported(latest.file),
                        source = latest.source,
                    )
                }
        }
    }.sortedByDescending { it.at ?: Long.MIN_VALUE }
    // An empty list alongside a present snapshot means an empty library, not a failure.
    return LibraryLoaded(rows = rows, titles = result.titles, partial = result.partial, failed = result.snapshot == null)
}
