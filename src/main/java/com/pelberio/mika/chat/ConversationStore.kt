/*
 * Keeps the main chat's conversations under filesDir/conversations: one directory per id with
 * meta.json (title, pin, origins, times) and turns.json (each turn with the files shared into it),
 * plus current.json naming the conversation the screen shows. Every change bumps `changes`, and
 * deletes are announced on `deletions`. Summaries, title search, branching and the delivery of
 * recovered results all read and write these files.
 */
package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.memory.RunNotes
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Every public reader and writer locks this instance. The locks are reentrant, so branch can call
 * records, writeRecords and editMeta while already holding it.
 */
class ConversationStore(context: Context) {
    private val dir = File(context.filesDir, "conversations")
    /**
     * current.json sits beside the conversation folders. Its dot keeps it from matching ID, so
     * list never treats it as a conversation.
     */
    private val currentFile = File(dir, "current.json")

    private val _changes = MutableStateFlow(0L)
    /** Bumped after every write, so lists and screens reload. */
    val changes: StateFlow<Long> = _changes.asStateFlow()

    /**
     * The 16-slot buffer lets delete's tryEmit go through without suspending. With no collector
     * the id is simply dropped, as with any SharedFlow that has no replay.
     */
    private val _deletions = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Ids of conversations just deleted. */
    val deletions: SharedFlow<String> = _deletions.asSharedFlow()

    /** Searches titles and turns of this store. */
    val search: ConversationSearch by lazy { ConversationSearch(this) }

    /**
     * This is the one gate for ids. Anything not matching ID, such as "", "../x" or a
     * 100-character name, gives null, so callers treat it as unknown and write nothing. It checks
     * the name only, not whether the folder exists.
     */
    private fun folder(id: String): File? = id.takeIf { ID.matches(it) }?.let { File(dir, it) }
    private fun metaFile(id: String) = folder(id)?.let { File(it, "meta.json") }
    private fun turnsFile(id: String) = folder(id)?.let { File(it, "turns.json") }

    /**
     * This is a read-modify-write. Each call is made while the store's lock is held, so no
     * increments are lost.
     */
    private fun changed() { _changes.value += 1 }

    /** Creates an empty conversation and returns its id. */
    @Synchronized fun newConversation(): String {
        // A random UUID is 36 letters, digits and hyphens, so it always passes ID. Only meta.json
        // is written, and list skips the conversation until it gets a title or a turn.
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        writeMeta(id, buildJsonObject { put("createdAt", now); put("updatedAt", now) })
        changed()
        return id
    }

    // ---- meta ----

    @Synchronized private fun meta(id: String): JsonObject =
        metaFile(id)?.takeIf { it.isFile }?.let { f -> runCatching { Json.parseToJsonElement(f.readText()).jsonObject }.getOrNull() }
            ?: JsonObject(emptyMap())

    private fun writeMeta(id: String, meta: JsonObject) {
        // Ids that fail ID are dropped here silently. mkdirs creates the conversation folder the
        // first time.
        val file = metaFile(id) ?: return
        file.parentFile?.mkdirs()
        atomicWrite(file, meta.toString())
    }

    @Synchronized private fun editMeta(id: String, change: (MutableMap<String, JsonElement>) -> Unit) {
        // Edits to a conversation whose folder is missing do nothing and do not bump changes.
        if (folder(id)?.isDirectory != true) return
        // The map is a copy of the parsed meta, so keys the change does not touch are written back
        // unchanged.
        val next = meta(id).toMutableMap().also(change)
        writeMeta(id, JsonObject(next))
        changed()
    }

    /** The stored title, or null while the conversation has none. */
    fun title(id: String): String? = meta(id).str("title")?.takeIf { it.isNotBlank() }

    /**
     * The title is stored trimmed. A blank result reads back as null from title, so list falls
     * back to the first user text.
     */
    fun rename(id: String, title: String) = editMeta(id) { it["title"] = JsonPrimitive(title.trim()) }

    /** Pins at [at], or unpins. */
    fun setPinned(id: String, pinned: Boolean, at: Long) =
        editMeta(id) { if (pinned) it["pinnedAt"] = JsonPrimitive(at) else it.remove("pinnedAt") }

    /**
     * A pinnedAt that is not a whole number reads as unpinned.
     */
    fun pinnedAt(id: String): Long? = (meta(id)["pinnedAt"] as? JsonPrimitive)?.longOrNull

    /** The page a conversation was started from, if any. */
    fun pageOrigin(id: String): String? = meta(id).str("pageOrigin")

    /**
     * A missing sourceId or turn voids the whole origin. A missing afterTurn reads as false and a
     * missing atMs as 0. turn is stored as a JSON number and read back through its text, so 3
     * becomes "3" and then 3.
     */
    fun branchOrigin(id: String): BranchOrigin? = (meta(id)["branchOrigin"] as? JsonObject)?.let { o ->
        BranchOrigin(
            o.str("sourceId") ?: return null,
            o.str("turn")?.toIntOrNull() ?: return null,
            (o["afterTurn"] as? JsonPrimitive)?.booleanOrNull ?: false,
            o.str("atMs")?.toLongOrNull() ?: 0L,
        )
    }

    // ---- turns ----

    /** Stored turns with the files shared into each; empty when there are none. */
    @Synchronized fun records(id: String): List<Pair<Turn, List<SharedFile>>> {
        // A missing turns.json, or one that does not parse as an array, gives an empty list.
        // Entries lacking userText or status are dropped by decodeRecord.
        val file = turnsFile(id)?.takeIf { it.isFile } ?: return emptyList()
        return runCatching { Json.parseToJsonElement(file.readText()).jsonArray }.getOrNull().orEmpty()
            .mapNotNull { (it as? JsonObject)?.let(::decodeRecord) }
    }

    fun turns(id: String): List<Turn> = records(id).map { it.first }

    @Synchronized private fun writeRecords(id: String, records: List<Pair<Turn, List<SharedFile>>>) {
        val file = turnsFile(id) ?: return
        file.parentFile?.mkdirs()
        // The whole array is rewritten on each call, so each call replaces every stored turn.
        atomicWrite(file, JsonArray(records.map { (t, f) -> encodeRecord(t, f) }).toString())
        val m = meta(id).toMutableMap()
        // Stamping updatedAt on every turn write is what moves the conversation up among the
        // unpinned ones in list.
        m["updatedAt"] = JsonPrimitive(System.currentTimeMillis())
        writeMeta(id, JsonObject(m))
        changed()
    }

    /** Adds a finished turn with its shared files. */
    @Synchronized fun append(conversationId: String, turn: Turn, files: List<SharedFile> = emptyList()) {
        // Appending reads every stored turn and writes them all back with the new one at the end.
        writeRecords(conversationId, records(conversationId) + (turn to files))
    }

    /** Rewrites the turn of [runId]; nothing happens when no turn has it. */
    @Synchronized fun updateTurn(conversationId: String, runId: String, change: Turn.() -> Turn) {
        val records = records(conversationId)
        // When no turn has [runId], nothing is written and changes is not bumped. Otherwise every
        // turn with that runId is rewritten.
        if (records.none { it.first.runId == runId }) return
        writeRecords(conversationId, records.map { (t, f) -> if (t.runId == runId) t.change() to f else t to f })
    }

    /** Stores a run's memory and skill notes on its turn. */
    fun saveMemoryTrail(conversationId: String, runId: String, notes: RunNotes) =
        updateTurn(conversationId, runId) {
            copy(memoryNotes = notes.memoryNotes, usedMemory = notes.usedMemory, skillNotes = notes.skillNotes)
        }

    /** A result recovered after a restart lands as a turn of its thread; other deliveries are dropped. */
    fun deliver(delivery: Delivery, resultId: Int): SendOutcome {
        // Only results are stored. Any other delivery is still reported as Delivered.
        if (delivery !is Delivery.Result) return SendOutcome.Delivered
        // folder only checks the id's form, so a valid-looking thread id with no folder would get
        // one created by append.
        if (folder(delivery.threadId) == null) return SendOutcome.Failed
        return runCatching {
            // A result whose runId is already a turn is not added again, so delivering the same
            // result twice still leaves one turn. The title becomes the user text, the text
            // becomes the outcome, and the status is "succeeded".
            if (turns(delivery.threadId).none { it.runId == delivery.id }) {
                append(delivery.threadId, Turn(delivery.title.orEmpty(), delivery.text, "succeeded", runId = delivery.id,
                    atMs = System.currentTimeMillis()))
            }
            // Any exception while reading or writing turns the outcome into Failed.
            SendOutcome.Delivered
        }.getOrDefault(SendOutcome.Failed)
    }

    // ---- list, current, branch, delete ----

    /** Every conversation with at least one turn or a title, pinned first, then newest first. */
    @Synchronized fun list(): List<ConversationSummary> =
        dir.listFiles().orEmpty().filter { it.isDirectory && ID.matches(it.name) }.mapNotNull { f ->
            val id = f.name
            val m = meta(id)
            val first = turns(id).firstOrNull()
            // The shown title is the stored title, or else the first turn's user text.
            // Conversations with neither are left out.
            val title = title(id) ?: first?.userText ?: return@mapNotNull null
            ConversationSummary(
                id, title, (m["updatedAt"] as? JsonPrimitive)?.longOrNull ?: f.lastModified(),
                pinnedAt(id), pageOrigin(id), branchOrigin(id),
            )
        }.sortedWith(compareByDescending<ConversationSummary> { it.pinnedAt ?: 0L }.thenByDescending { it.updatedAt })

    /**
     * This returns null when current.json is missing or unreadable.
     */
    @Synchronized fun currentChat(): CurrentChat? = runCatching {
        val o = Json.parseToJsonElement(currentFile.readText()).jsonObject
        // An object without "open", or naming a conversation whose folder is gone, means Fresh.
        o.str("open")?.let { id -> CurrentChat.Open(id).takeIf { folder(id)?.isDirectory == true } } ?: CurrentChat.Fresh
    }.getOrNull()

    @Synchronized fun setCurrent(current: CurrentChat) {
        dir.mkdirs()
        atomicWrite(currentFile, buildJsonObject {
            // Fresh is stored as an empty object.
            if (current is CurrentChat.Open) put("open", current.id)
        }.toString())
    }

    /**
     * Copies the turns of [sourceId] up to [turn] (through it when [afterTurn]) into [targetId]
     * under [title], marked with [origin]. False when the source has no such turn.
     */
    @Synchronized fun branch(
        sourceId: String,
        targetId: String,
        turn: Int,
        afterTurn: Boolean,
        title: String,
        origin: BranchOrigin,
    ): Boolean {
        val records = records(sourceId)
        // [turn] is a zero-based index into the source's turns. An id that fails ID is refused,
        // while a target without a folder is fine because writeRecords creates it.
        if (turn !in records.indices || folder(targetId) == null) return false
        // With 5 turns and turn = 2, afterTurn copies turns 0 to 2 (three of them), and otherwise
        // turns 0 and 1. turn = 0 without afterTurn writes an empty thread. Any turns the target
        // already had are replaced.
        writeRecords(targetId, records.take(if (afterTurn) turn + 1 else turn))
        // This runs after writeRecords has made the target folder, which editMeta requires. The
        // given title replaces any title the target had.
        editMeta(targetId) {
            it["title"] = JsonPrimitive(title)
            it["branchOrigin"] = buildJsonObject {
                put("sourceId", origin.sourceId)
                put("turn", origin.turn)
                put("afterTurn", origin.afterTurn)
                put("atMs", origin.atMs)
            }
        }
        return true
    }

    /** Removes the conversation's files; throws when they cannot be removed. */
    fun delete(id: String) {
        // An id that fails ID is ignored without error.
        val f = folder(id) ?: return
        synchronized(this) {
            // A folder that is already gone is not an error. A failed recursive delete throws
            // IllegalStateException before current.json or changes are touched.
            if (f.exists() && !f.deleteRecursively()) error("cannot delete conversation $id")
            // If the screen was showing this conversation, it is pointed at a fresh chat instead.
            if ((currentChat() as? CurrentChat.Open)?.id == id) setCurrent(CurrentChat.Fresh)
            changed()
        }
        // The deletion is announced outside the lock, after the files are gone.
        _deletions.tryEmit(id)
    }

    // ---- codec ----

    private fun atomicWrite(file: File, text: String) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        // The text goes to a side file first and is renamed over the target, so a reader sees the
        // old file or the new one, not a half-written one.
        tmp.writeText(text)
        // If the rename fails, the text is written in place instead and the side file is removed.
        if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
    }

    /**
     * Optional fields are left out when null. List fields are always written, even when empty.
     */
    private fun encodeRecord(t: Turn, files: List<SharedFile>) = buildJsonObject {
        put("userText", t.userText)
        put("outcome", t.outcome)
        put("status", t.status)
        t.note?.let { put("note", it) }
        t.runId?.let { put("runId", it) }
        put("memoryNotes", JsonArray(t.memoryNotes.map { n ->
            buildJsonObject {
                put("action", n.action); put("content", n.content)
                n.memoryId?.let { put("memoryId", it) }
                n.undoToken?.let { put("undoToken", it) }
                n.pendingId?.let { put("pendingId", it) }
            }
        }))
        put("usedMemory", strings(t.usedMemory))
        put("skillNotes", JsonArray(t.skillNotes.map { n ->
            buildJsonObject {
                put("name", n.name)
                n.draftId?.let { put("draftId", it) }
                n.suspended?.let { put("suspended", it) }
            }
        }))
        put("unconfirmed", strings(t.unconfirmed))
        t.result?.let { put("result", it) }
        put("steers", strings(t.steers))
        put("interruptedReplies", strings(t.interruptedReplies))
        put("finishedReplies", strings(t.finishedReplies))
        put("groups", strings(t.groups))
        t.keptPage?.let { put("keptPage", it) }
        t.keptPageClosed?.let { put("keptPageClosed", it) }
        t.atMs?.let { put("atMs", it) }
        t.verified?.let { put("verified", it) }
        t.remoteTaskId?.let { put("remoteTaskId", it) }
        put("files", JsonArray(files.map { f ->
            buildJsonObject {
                // The SharedFile fields are written in the same order that decodeRecord reads them
                // back positionally.
                put("name", f.name); put("size", f.size); put("savedAs", f.savedAs); put("uri", f.uri)
                f.sha256?.let { put("sha256", it) }
            }
        }))
    }

    private fun decodeRecord(o: JsonObject): Pair<Turn, List<SharedFile>>? {
        // userText and status are required and a record without them is skipped. outcome defaults
        // to "". Numbers such as atMs are read back through their text, so a non-numeric value
        // becomes null.
        val turn = Turn(
            userText = o.str("userText") ?: return null,
            outcome = o.str("outcome") ?: "",
            status = o.str("status") ?: return null,
            note = o.str("note"),
            runId = o.str("runId"),
            memoryNotes = o.objects("memoryNotes").mapNotNull { n ->
                MemoryNote(n.str("action") ?: return@mapNotNull null, n.str("content") ?: "", n.str("memoryId"), n.str("undoToken"), n.str("pendingId"))
            },
            usedMemory = o.strs("usedMemory"),
            skillNotes = o.objects("skillNotes").mapNotNull { n ->
                SkillNote(n.str("name") ?: return@mapNotNull null, n.str("draftId"), n.str("suspended"))
            },
            unconfirmed = o.strs("unconfirmed"),
            result = o.str("result"),
            steers = o.strs("steers"),
            interruptedReplies = o.strs("interruptedReplies"),
            finishedReplies = o.strs("finishedReplies"),
            groups = o.strs("groups"),
            keptPage = o.str("keptPage"),
            keptPageClosed = o.str("keptPageClosed"),
            atMs = o.str("atMs")?.toLongOrNull(),
            verified = (o["verified"] as? JsonPrimitive)?.booleanOrNull,
            remoteTaskId = o.str("remoteTaskId"),
        )
        // Files without a name or savedAs are dropped. A missing size reads as 0 and a missing uri
        // as "".
        val files = o.objects("files").mapNotNull { f ->
            SharedFile(
                f.str("name") ?: return@mapNotNull null,
                f.str("size")?.toLongOrNull() ?: 0L,
                f.str("savedAs") ?: return@mapNotNull null,
                f.str("uri") ?: "",
                f.str("sha256"),
            )
        }
        return turn to files
    }

    private fun strings(list: List<String>) = JsonArray(list.map(::JsonPrimitive))
    /**
     * This returns the text of any primitive, so numbers and booleans come back as strings. JSON
     * null or a missing key gives null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.objects(key: String) = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    /**
     * Non-string entries that are not primitives are skipped rather than failing the read.
     */
    private fun JsonObject.strs(key: String) = (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    companion object {
        /**
         * 1 to 80 letters, digits, underscores or hyphens. No dots or slashes can pass, so an id
         * can never leave the conversations directory.
         */
        private val ID = Regex("[A-Za-z0-9_-]{1,80}")

        /** The application's store. */
        fun shared(context: Context): ConversationStore = (context.applicationContext as MikaApp).conversations
    }
}
