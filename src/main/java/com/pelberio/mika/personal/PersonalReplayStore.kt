/*
 * Keeps each conversation's replay as a JSON-lines file under [dir], one PersonalReplayFrame per
 * line. begin opens the conversation's file for appending, write adds a frame to it and end
 * closes it; frames reads every readable line back, skipping broken ones.
 */
package com.pelberio.mika.personal

import java.io.File
import java.io.Writer
import kotlinx.serialization.json.Json

class PersonalReplayStore(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val writers = HashMap<String, Writer>()

    @Synchronized
    fun begin(conversationId: String) {
        if (conversationId in writers) return
        dir.mkdirs()
        writers[conversationId] = fileWriter(conversationId)
    }

    @Synchronized
    fun write(frame: PersonalReplayFrame) {
        val w = writers[frame.conversationId] ?: return
        w.write(json.encodeToString(PersonalReplayFrame.serializer(), frame))
        w.write("\n")
        w.flush()
    }

    @Synchronized
    fun end(conversationId: String) {
        writers.remove(conversationId)?.let { runCatching { it.close() } }
    }

    @Synchronized
    fun frames(conversationId: String): List<PersonalReplayFrame> {
        val f = file(conversationId)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { line ->
            runCatching { json.decodeFromString(PersonalReplayFrame.serializer(), line) }.getOrNull()
        }
    }

    private fun fileWriter(conversationId: String): Writer =
        java.io.FileWriter(file(conversationId), true).buffered()

    /** Ids become file names with anything but letters, digits, '-' and '_' replaced. */
    private fun file(conversationId: String) =
        File(dir, conversationId.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".jsonl")
}
