/*
 * Remembered tasks: what the user asked for, when, and how it ended. The store keeps them as one
 * JSON list, newest last, and refuses a second entry with the same id.
 */
package com.pelberio.mika.core.memory

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One remembered task. [conclusion] is blank when the run produced nothing to show. */
@Serializable
data class TaskMemory(
    val id: String,
    val goal: String,
    val createdAt: Long,
    val conclusion: String = "",
)

/** File-backed list of task memories. */
class TaskMemoryStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(TaskMemory.serializer())

    /** Appends [memory]; false when an entry with its id is already stored. */
    @Synchronized
    fun add(memory: TaskMemory): Boolean {
        val list = if (file.isFile) json.decodeFromString(serializer, file.readText()) else emptyList()
        if (list.any { it.id == memory.id }) return false
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(serializer, list + memory))
        return true
    }

    /** Same as [add]; the name the run's task recorder uses. */
    fun save(memory: TaskMemory): Boolean = add(memory)

    /** Every stored task memory, oldest first. */
    @Synchronized
    fun all(): List<TaskMemory> =
        if (file.isFile) runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())
        else emptyList()

    /** Deletes the entry [id]; false when there was none. */
    @Synchronized
    fun remove(id: String): Boolean {
        val list = all()
        if (list.none { it.id == id }) return false
        file.writeText(json.encodeToString(serializer, list.filterNot { it.id == id }))
        return true
    }
}
