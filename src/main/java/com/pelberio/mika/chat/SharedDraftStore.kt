/*
 * Keeps per-conversation chat drafts and one pending draft as JSON in a directory, next to the
 * image files they reference. Each public change reads the stored state, computes the next draft
 * list and pending draft, and passes both old and new state to write, which replaces the metadata
 * and then deletes images no longer referenced. Names of images being imported are held in memory,
 * so write, discard and cleanup leave those files alone. Public methods other than imageFile are
 * synchronized on the instance, which serializes each read-modify-write within one store object.
 */
package com.pelberio.mika.chat

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class SharedDraftStore(private val dir: File) {
    companion object {
        private const val METADATA = "draft.json"
        const val MAX_TEXT_CHARS = 100_000
        private val ID = Regex("[A-Za-z0-9_-]{1,80}")
        /**
         * The first character must be a letter or digit, so names cannot start with a dot, and the
         * total length is at most 160 characters.
         */
        private val FILE = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,159}")
    }

    private val metadata get() = File(dir, METADATA)
    /**
     * Held only in memory, so a new store instance starts with no protected imports.
     */
    private val importingImages = mutableSetOf<String>()

    @Synchronized fun read(): SharedDraft? = readAll().lastOrNull()

    @Synchronized fun readAll(): List<SharedDraft> {
        val (drafts, pending) = readState()
        // readState yields empty state for unreadable or invalid JSON too, so such a metadata file
        // is deleted here.
        if (drafts.isEmpty() && pending == null && metadata.exists()) metadata.delete()
        return drafts
    }

    @Synchronized fun readPending(): SharedDraft? = readState().second

    @Synchronized fun savePending(draft: SharedDraft): Boolean {
        if (!valid(draft)) return false
        val (oldDrafts, oldPending) = readState()
        // The current drafts are passed as both new and old, so only the replaced pending draft's
        // image can be deleted.
        return write(oldDrafts, draft, oldDrafts, oldPending)
    }

    @Synchronized fun clearPending(deleteImage: Boolean = true) {
        val (oldDrafts, oldPending) = readState()
        if (oldPending == null) return
        // Passing null as the old pending draft when deleteImage is false keeps its image file
        // from being deleted.
        write(oldDrafts, null, oldDrafts, if (deleteImage) oldPending else null)
    }

    @Synchronized fun setImporting(fileName: String?, active: Boolean) {
        if (fileName.isNullOrEmpty()) return
        if (active) importingImages += fileName
        else {
            importingImages -= fileName
            // Only the file name matters to discard, so the other fields are placeholders; the
            // file is deleted once no stored draft references it.
            discard(SharedDraftImage(fileName, "", 0))
        }
    }

    @Synchronized fun save(draft: SharedDraft): Boolean {
        if (!valid(draft)) return false
        val (old, oldPending) = readState()
        // An existing conversation keeps its position and new ones are appended, so read returns
        // the most recently added conversation's draft.
        val next = if (old.any { it.conversationId == draft.conversationId })
            old.map { if (it.conversationId == draft.conversationId) draft else it }
        else old + draft
        // Saving a conversation's draft drops a pending draft for the same conversation, and write
        // deletes that pending image unless the new draft reuses it.
        val nextPending = oldPending?.takeIf { it.conversationId != draft.conversationId }
        return write(next, nextPending, old, oldPending)
    }

    @Synchronized fun clear(conversationId: String) {
        val (old, oldPending) = readState()
        val next = old.filterNot { it.conversationId == conversationId }
        val nextPending = oldPending?.takeIf { it.conversationId != conversationId }
        // takeIf returns the same instance or null, so equality here means nothing matched and no
        // write is needed.
        if (next.size == old.size && nextPending == oldPending) return
        write(next, nextPending, old, oldPending)
    }

    @Synchronized fun removeImage(conversationId: String) {
        val old = readState().first.firstOrNull { it.conversationId == conversationId } ?: return
        if (old.image == null) return
        // Blank text with no image would fail valid, so the draft is cleared instead.
        if (old.text.isBlank()) clear(conversationId) else save(old.copy(image = null))
    }

    // Deletes the image file unless it is being imported or still referenced by a stored draft.
    @Synchronized fun discard(image: SharedDraftImage?) {
        if (image == null) return
        val (drafts, pending) = readState()
        if (image.fileName in importingImages || drafts.any { it.image?.fileName == image.fileName } || pending?.image?.fileName == image.fileName) return
        imageFile(image.fileName)?.delete()
    }

    @Synchronized fun cleanup() {
        val (drafts, pending) = readState()
        if (drafts.isEmpty() && pending == null && metadata.exists()) metadata.delete()
        val images = (drafts.mapNotNull { it.image?.fileName } + listOfNotNull(pending?.image?.fileName) + importingImages).toSet()
        // This also removes a leftover draft.json.tmp; listFiles returns null when the directory
        // is missing.
        dir.listFiles()?.forEach { if (it.name != METADATA && it.name !in images && it.isFile) it.delete() }
    }

    private fun encodeDraft(draft: SharedDraft) = buildJsonObject {
        put("conversation", draft.conversationId)
        put("text", draft.text)
        draft.image?.let { image ->
            put("image", buildJsonObject {
                put("file", image.fileName)
                put("name", image.name)
                put("size", image.size)
            })
        }
    }

    private fun write(drafts: List<SharedDraft>, pending: SharedDraft?, oldDrafts: List<SharedDraft>, oldPending: SharedDraft?): Boolean {
        dir.mkdirs()
        // An empty state removes the metadata file instead of writing an empty document.
        if (drafts.isEmpty() && pending == null) {
            if (metadata.exists() && !metadata.delete()) return false
        } else {
            val json = buildJsonObject {
                put("drafts", JsonArray(drafts.map(::encodeDraft)))
                pending?.let { put("pending", encodeDraft(it)) }
            }.toString()
            // Write to a temporary file first, then move it over the metadata and verify the result.
            val tmp = File(dir, "$METADATA.tmp")
            val written = runCatching {
                tmp.writeText(json)
                Files.move(tmp.toPath(), metadata.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Any exception while writing, moving or reading back makes written false.
                metadata.isFile && metadata.readText() == json
            }.getOrDefault(false)
            if (!written) {
                tmp.delete()
                return false
            }
        }
        // Images are deleted only after the metadata is committed, so a failed write keeps every
        // old file; for example, replacing a draft with image a.png by one with b.png deletes
        // a.png.
        val retained = (drafts.mapNotNull { it.image?.fileName } + listOfNotNull(pending?.image?.fileName) + importingImages).toSet()
        (oldDrafts.mapNotNull { it.image?.fileName } + listOfNotNull(oldPending?.image?.fileName)).filter { it !in retained }.forEach { imageFile(it)?.delete() }
        return true
    }

    // Returns the file only if the name is safe and it resolves directly inside the store directory.
    fun imageFile(fileName: String): File? {
        if (!FILE.matches(fileName)) return null
        val file = File(dir, fileName)
        return if (runCatching { file.canonicalFile.parentFile == dir.canonicalFile }.getOrDefault(false)) file else null
    }

    private fun decodeDraft(o: JsonObject): SharedDraft? {
        // The return null calls exit decodeDraft, so a missing field drops the whole draft; a
        // non-object image is treated as no image.
        val image = (o["image"] as? JsonObject)?.let {
            SharedDraftImage(
                decodeDraftString(it, "file") ?: return null,
                decodeDraftString(it, "name") ?: return null,
                decodeDraftString(it, "size")?.toLongOrNull() ?: return null,
            )
        }
        return SharedDraft(
            decodeDraftString(o, "conversation") ?: return null,
            decodeDraftString(o, "text") ?: return null,
            image,
        ).takeIf(::valid)
    }

    /**
     * contentOrNull gives null for a JSON null and the text form of a number, which is how the
     * numeric size is read back.
     */
    private fun decodeDraftString(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.contentOrNull

    // Falls back to treating the root object as a single draft when there is no "drafts" array.
    private fun readState(): Pair<List<SharedDraft>, SharedDraft?> = runCatching {
        val root = (Json.parseToJsonElement(metadata.readText()) as? JsonObject)
            ?: return Pair(emptyList(), null)
        val array = root["drafts"] as? JsonArray
        Pair(
            (array?.toList() ?: listOf(root)).mapNotNull { (it as? JsonObject)?.let(::decodeDraft) },
            (root["pending"] as? JsonObject)?.let(::decodeDraft),
        )
    }.getOrDefault(Pair(emptyList(), null))

    /**
     * An image must exist inside the directory with a non-blank name of at most 240 characters,
     * and its file length must equal the declared size, which must be between 0 and 209,715,200.
     */
    private fun valid(draft: SharedDraft) = ID.matches(draft.conversationId) && draft.text.length <= MAX_TEXT_CHARS && (draft.text.isNotBlank() || draft.image != null) && (draft.image == null || (imageFile(draft.image.fileName)?.isFile == true && draft.image.name.isNotBlank() && draft.image.name.length <= 240 && draft.image.size in 0..209_715_200 && imageFile(draft.image.fileName)?.length() == draft.image.size))
}
