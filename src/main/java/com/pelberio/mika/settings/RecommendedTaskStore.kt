/*
 * Stores the user's suggested tasks as a JSON list in one file. ensureLoaded reads it once, seeding
 * the defaults when no file exists yet; a file that cannot be parsed is left untouched and flagged
 * through unreadable until the user discards or resets it. Every change is validated, written
 * through a temporary file and only then published, and returns null or the reason it failed.
 */
package com.pelberio.mika.settings

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RecommendedTaskStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(RecommendedTask.serializer())

    private val _tasks = MutableStateFlow<List<RecommendedTask>>(emptyList())
    val tasks: StateFlow<List<RecommendedTask>> = _tasks.asStateFlow()

    private val _unreadable = MutableStateFlow(false)
    val unreadable: StateFlow<Boolean> = _unreadable.asStateFlow()

    private var loaded = false
    private var seeds: () -> List<Pair<String, String>> = { emptyList() }

    /** Loads the file on the first call; [seeds] gives (title, prompt) pairs for a fresh install. */
    @Synchronized
    fun ensureLoaded(seeds: () -> List<Pair<String, String>>) {
        this.seeds = seeds
        if (loaded) return
        loaded = true
        if (!file.exists()) {
            val fresh = seeded()
            if (write(fresh)) _tasks.value = fresh
            return
        }
        runCatching { json.decodeFromString(serializer, file.readText()) }
            .onSuccess { _tasks.value = it }
            .onFailure { _unreadable.value = true }
    }

    /** Adds a task when [initial] is null, otherwise replaces [initial]'s title and prompt. */
    @Synchronized
    fun save(initial: RecommendedTask?, title: String, prompt: String): RecommendedTaskError? {
        val t = title.trim()
        val p = prompt.trim()
        when {
            t.isEmpty() -> return RecommendedTaskError.BlankTitle
            p.isEmpty() -> return RecommendedTaskError.BlankPrompt
            t.length > MAX_TITLE || p.length > MAX_PROMPT -> return RecommendedTaskError.TooLong
        }
        if (_unreadable.value) return RecommendedTaskError.Unreadable
        val current = _tasks.value
        val next = if (initial == null) {
            if (current.size >= MAX_TASKS) return RecommendedTaskError.TooMany
            current + RecommendedTask(UUID.randomUUID().toString(), t, p)
        } else {
            current.map { if (it.id == initial.id) it.copy(title = t, prompt = p) else it }
        }
        return commit(next)
    }

    fun delete(task: RecommendedTask): RecommendedTaskError? = delete(task.id)

    @Synchronized
    fun delete(id: String): RecommendedTaskError? {
        if (_unreadable.value) return RecommendedTaskError.Unreadable
        return commit(_tasks.value.filterNot { it.id == id })
    }

    /** Puts the tasks in the order of [ids]; tasks missing from [ids] keep their place at the end. */
    @Synchronized
    fun reorder(ids: List<String>): RecommendedTaskError? {
        if (_unreadable.value) return RecommendedTaskError.Unreadable
        val byId = _tasks.value.associateBy { it.id }
        val ordered = ids.mapNotNull { byId[it] }
        return commit(ordered + _tasks.value.filterNot { it.id in ids })
    }

    /** Replaces everything, an unreadable file included, with the default suggestions. */
    @Synchronized
    fun reset(): RecommendedTaskError? = commit(seeded())

    /** Drops an unreadable file and starts from an empty list. */
    @Synchronized
    fun discardUnreadable(): RecommendedTaskError? = commit(emptyList())

    private fun seeded(): List<RecommendedTask> =
        seeds().take(MAX_TASKS).map { (title, prompt) -> RecommendedTask(UUID.randomUUID().toString(), title, prompt) }

    private fun commit(next: List<RecommendedTask>): RecommendedTaskError? {
        if (!write(next)) return RecommendedTaskError.SaveFailed
        _tasks.value = next
        _unreadable.value = false
        return null
    }

    private fun write(list: List<RecommendedTask>): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, list))
        check(tmp.renameTo(file))
    }.isSuccess

    private companion object {
        const val MAX_TASKS = 50
        const val MAX_TITLE = 40
        const val MAX_PROMPT = 2000
    }
}
