/*
 * The learned app knowledge, kept as one JSON map from note key to LearnedNote. A new draft waits
 * for review; approving puts it on trial (marking a note it revises as replaced), archiving sets
 * it aside. Only trial and verified notes reach the agent.
 */
package com.pelberio.mika.memory

import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.LearnedNote
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class AppKnowledgeFiles(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), LearnedNote.serializer())

    @Synchronized
    fun notes(): Map<String, LearnedNote> =
        runCatching { readNotes() }.getOrDefault(emptyMap())

    private fun readNotes(): Map<String, LearnedNote> =
        if (!file.isFile) emptyMap()
        else json.decodeFromString(serializer, file.readText())

    /** Keeps a draft of [text] for [name], revising the note in use for that name if there is one. */
    @Synchronized
    fun propose(name: String, text: String, nowMs: Long = System.currentTimeMillis()): String {
        val all = readNotes()
        val current = all.entries.firstOrNull { (_, n) ->
            n.name == name && n.stage != AppKnowledgeStage.Draft && n.stage != AppKnowledgeStage.Archived && !n.replaced
        }
        val key = "$name@$nowMs"
        write(all + (key to LearnedNote(name, text, AppKnowledgeStage.Draft, current?.key, current?.value?.text, updatedAt = nowMs)))
        return key
    }

    /** Puts draft [key] on trial; the note it revises is marked replaced. */
    @Synchronized
    fun approve(key: String): Boolean {
        val all = notes()
        val draft = all[key]?.takeIf { it.stage == AppKnowledgeStage.Draft } ?: return false
        write(all.mapValues { (k, n) ->
            when (k) {
                key -> n.copy(stage = AppKnowledgeStage.Trial)
                draft.revises -> n.copy(replaced = true)
                else -> n
            }
        })
        return true
    }

    /** Archives note [key]. */
    @Synchronized
    fun archive(key: String): Boolean {
        val all = notes()
        val n = all[key] ?: return false
        write(all + (key to n.copy(stage = AppKnowledgeStage.Archived)))
        return true
    }

    @Synchronized
    fun clear() { file.delete() }

    private fun write(map: Map<String, LearnedNote>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, map))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }
}
