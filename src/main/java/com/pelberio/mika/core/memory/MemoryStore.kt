/*
 * The long-term memory list, kept as one JSON file and mirrored into a StateFlow. Every write
 * checks length and secrets, rewrites the file through a temp file, and returns a Change whose
 * undo token restores the previous state of that one entry.
 */
package com.pelberio.mika.core.memory

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * File-backed memory store. All writes synchronize on the instance.
 */
class MemoryStore(
    private val file: File,
    val clock: () -> Long = System::currentTimeMillis,
) {
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<MemoryItem>> = _items.asStateFlow()

    /** Undo token to the entry as it was before the change (null when it did not exist). */
    private val undos = mutableMapOf<String, Pair<String, MemoryItem?>>()

    /** Adds an active entry. */
    @Synchronized
    fun add(kind: MemoryKind, content: String, keywords: List<String>, source: MemorySource): Result<Change> =
        runCatching {
            val text = checked(content, keywords)
            val item = MemoryItem(
                id = "m" + UUID.randomUUID().toString().replace("-", "").take(10),
                kind = kind,
                content = text,
                keywords = keywords.map { it.trim() }.filter { it.isNotEmpty() },
                updatedAt = clock(),
                source = source,
            )
            write(_items.value + item)
            Change.Added(item, remember(item.id, null))
        }

    /** Replaces the content of [id], and its keywords when [keywords] is not null. */
    @Synchronized
    fun update(id: String, content: String, keywords: List<String>?, source: MemorySource): Result<Change> =
        runCatching {
            val old = single(id)
            val text = checked(content, keywords ?: emptyList())
            val item = old.copy(
                content = text,
                keywords = keywords?.map { it.trim() }?.filter { it.isNotEmpty() } ?: old.keywords,
                updatedAt = clock(),
                source = source,
            )
            write(_items.value.map { if (it.id == id) item else it })
            Change.Updated(item, remember(id, old))
        }

    /** Deletes [id]. */
    @Synchronized
    fun forget(id: String): Result<Change> =
        runCatching {
            val old = single(id)
            write(_items.value.filterNot { it.id == id })
            Change.Forgot(old, remember(id, old))
        }

    /** Turns the pending entry [pendingId] active; false when there is no such pending entry. */
    @Synchronized
    fun approve(pendingId: String): Boolean {
        val list = _items.value
        if (list.none { it.id == pendingId && it.status == MemoryStatus.pending }) return false
        return runCatching {
            write(list.map { if (it.id == pendingId) it.copy(status = MemoryStatus.active, updatedAt = clock()) else it })
        }.isSuccess
    }

    /** Pins or unpins [id]; a pinned entry is always offered to the agent. */
    @Synchronized
    fun setPinned(id: String, pinned: Boolean): Result<Change> =
        runCatching {
            val old = single(id)
            val item = old.copy(pinned = pinned)
            write(_items.value.map { if (it.id == id) item else it })
            Change.Updated(item, remember(id, old))
        }

    /** Deletes every entry. */
    @Synchronized
    fun clear(): Result<Unit> = runCatching { write(emptyList()) }

    /** Puts the entry touched by the change of [token] back as it was; false for an unknown token. */
    @Synchronized
    fun undo(token: String): Boolean {
        val (id, before) = undos[token] ?: return false
        val rest = _items.value.filterNot { it.id == id }
        val ok = runCatching { write(if (before == null) rest else rest + before) }.isSuccess
        if (ok) undos.remove(token)
        return ok
    }

    private fun checked(content: String, keywords: List<String>): String {
        val text = content.trim()
        if (text.isEmpty() || text.length > MAX_CONTENT) throw MemoryRejected("too_long")
        if (SensitiveFilter.hit(text) != null || keywords.any { SensitiveFilter.hit(it) != null }) {
            throw MemoryRejected("sensitive")
        }
        return text
    }

    private fun single(id: String): MemoryItem {
        val found = _items.value.filter { it.id == id }
        if (found.isEmpty()) throw MemoryRejected("not_found")
        if (found.size > 1) throw MemoryRejected("duplicate_id")
        return found[0]
    }

    private fun remember(id: String, before: MemoryItem?): String {
        val token = UUID.randomUUID().toString()
        undos[token] = id to before
        return token
    }

    private fun write(list: List<MemoryItem>) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(JSON.encodeToString(SERIALIZER, list))
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Exception) {
            throw MemoryRejected("unavailable")
        }
        _items.value = list
    }

    private fun load(): List<MemoryItem> =
        runCatching { JSON.decodeFromString(SERIALIZER, file.readText()) }.getOrElse {
            // An existing file that cannot be read is moved aside so the next write does not replace it.
            if (file.exists()) file.renameTo(File(file.path + ".corrupt-" + clock()))
            emptyList()
        }

    private companion object {
        const val MAX_CONTENT = 200
        val SERIALIZER = ListSerializer(MemoryItem.serializer())
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
