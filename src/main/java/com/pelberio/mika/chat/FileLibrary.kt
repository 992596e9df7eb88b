/*
 * Reads the files of every stored conversation for the library screen. Inputs are the attachment
 * lines of each turn's goal and steers (grouped per conversation and path); outputs are the files
 * recorded as shared with each turn (grouped by their uri). A conversation that cannot be read is
 * skipped and marks the snapshot as partial.
 */
package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import java.util.concurrent.CancellationException

class FileLibrary(private val store: ConversationStore) {

    fun snapshot(): FileLibrarySnapshot {
        var failures = false
        val inputs = LinkedHashMap<Pair<String, String>, MutableList<LibraryFile.InputSource>>()
        val outputs = LinkedHashMap<String, MutableList<LibraryFile.OutputSource>>()
        for (conversation in store.list()) {
            val id = conversation.id
            val records = try {
                store.records(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures = true
                continue
            }
            records.forEachIndexed { turnIndex, (turn, files) ->
                // The goal is message null; each steer is its own message.
                val messages = listOf<Pair<Int?, String>>(null to turn.userText) +
                    turn.steers.mapIndexed { i, text -> i to text }
                for ((steerIndex, text) in messages) {
                    val source = FileSource(id, turnIndex, steerIndex, turn.runId, turn.atMs)
                    for ((path, size) in AttachmentLines.parse(QuoteMessage.words(AttachedPage.words(text))).files) {
                        inputs.getOrPut(id to path) { mutableListOf() } += LibraryFile.InputSource(source, size)
                    }
                }
                val source = FileSource(id, turnIndex, null, turn.runId, turn.atMs)
                for (file in files) {
                    // A file without a uri cannot be matched across turns, so it stands alone.
                    val key = file.uri.ifBlank { "$id:$turnIndex:${file.savedAs}:${file.size}" }
                    outputs.getOrPut(key) { mutableListOf() } += LibraryFile.OutputSource(source, file)
                }
            }
        }
        val files = inputs.map { (key, sources) -> LibraryFile.Input(key.second, sources) } +
            outputs.values.map { LibraryFile.Output(it) }
        return FileLibrarySnapshot(files, failures)
    }
}
