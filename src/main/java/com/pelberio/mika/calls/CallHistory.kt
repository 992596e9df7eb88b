/*
 * Keeps a newest-first list of call records in a state flow and saves it through a pluggable
 * Storage, by default encrypted shared preferences. Every public operation runs on the IO
 * dispatcher under one mutex, first reads storage once through readOnce, then changes the list and
 * persists it. writeFailed reports whether the latest read or write failed.
 */
package com.pelberio.mika.calls

import android.content.Context
import android.util.Base64
import com.pelberio.mika.settings.KeystoreKeyCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Ordered newest-first with a fixed cap and explicit persistence results. */
class CallHistory(private val storage: Storage) {
    private val lock = Mutex()
    private val mutable = MutableStateFlow<List<CallRecord>>(emptyList())
    /**
     * Set only after a successful read or write; while false, each operation tries the read again.
     */
    private var loaded = false

    val state: StateFlow<List<CallRecord>> = mutable.asStateFlow()
    private val failed = MutableStateFlow(false)
    val writeFailed: StateFlow<Boolean> = failed.asStateFlow()

    constructor(context: Context) : this(EncryptedStorage(context))

    suspend fun load(): Boolean = withContext(Dispatchers.IO) { lock.withLock { readOnce() } }
    suspend fun append(record: CallRecord): Result = withContext(Dispatchers.IO) {
        lock.withLock {
            val readable = readOnce()
            // The new record goes first and any older copy with the same id is dropped; with 50
            // distinct records, a new id makes 51 and take removes the oldest, while a repeated id
            // keeps the count at 50.
            val next = (listOf(record) + mutable.value.filterNot { it.id == record.id }).take(MAX_CALLS)
            mutable.value = next
            // The new list is published even when storage was unreadable, but it is only written
            // when the read succeeded.
            if (readable) persist(next) else Result.WRITE_FAILED
        }
    }
    suspend fun setHandled(id: String, handled: Boolean) = edit(id) { items -> items.map { if (it.id == id) it.copy(handled = handled) else it } }
    suspend fun delete(id: String) = edit(id) { items -> items.filterNot { it.id == id } }
    suspend fun clear(): Result = withContext(Dispatchers.IO) { lock.withLock { persist(emptyList()) } }

    private suspend fun edit(id: String, change: (List<CallRecord>) -> List<CallRecord>) = withContext(Dispatchers.IO) {
        lock.withLock {
            // Checks run in order: an unreadable store wins over a missing id, and only a present
            // id reaches persist.
            if (!readOnce()) Result.WRITE_FAILED else if (mutable.value.none { it.id == id }) Result.NOT_FOUND else persist(change(mutable.value))
        }
    }

    private fun persist(records: List<CallRecord>): Result {
        // A thrown exception counts as a failed write.
        val ok = runCatching { storage.write(records) }.getOrDefault(false)
        failed.value = !ok
        if (!ok) return Result.WRITE_FAILED
        // The in-memory list changes here only after the write succeeded.
        mutable.value = records
        loaded = true
        return Result.SAVED
    }

    private fun readOnce(): Boolean {
        if (loaded) return true
        val stored = runCatching { storage.read() }
        // loaded stays false, so the next call tries to read again.
        if (stored.isFailure) { failed.value = true; return false }
        // Records already in memory come first and win over stored ones with the same id.
        val restored = mutable.value + stored.getOrThrow()
        mutable.value = restored.distinctBy { it.id }.take(MAX_CALLS)
        failed.value = false
        loaded = true
        return true
    }

    enum class Result { SAVED, NOT_FOUND, WRITE_FAILED }
    interface Storage { fun read(): List<CallRecord>; fun write(records: List<CallRecord>): Boolean }

    private class EncryptedStorage(context: Context) : Storage {
        private val prefs = context.getSharedPreferences("mika_call_history", Context.MODE_PRIVATE)
        private val cipher = KeystoreKeyCipher("mika-call-history")
        override fun read(): List<CallRecord> {
            val encoded = prefs.getString(KEY, null) ?: return emptyList()
            // The check throws, which readOnce turns into a failed read.
            check(encoded.length <= MAX_ENCODED_CHARS)
            val bytes = cipher.decrypt(Base64.decode(encoded, Base64.NO_WRAP))
            try { return Json.decodeFromString(ListSerializer(CallRecord.serializer()), bytes.toString(Charsets.UTF_8)) }
            finally { bytes.fill(0) }
        }
        override fun write(records: List<CallRecord>): Boolean {
            // An empty list removes the key, so a later read returns an empty list.
            if (records.isEmpty()) return prefs.edit().remove(KEY).commit()
            val bytes = Json.encodeToString(ListSerializer(CallRecord.serializer()), records).toByteArray(Charsets.UTF_8)
            try {
                val encoded = Base64.encodeToString(cipher.encrypt(bytes), Base64.NO_WRAP)
                // Text over the cap is not written and reports failure, matching the limit that
                // read enforces.
                return encoded.length <= MAX_ENCODED_CHARS && prefs.edit().putString(KEY, encoded).commit()
            } finally { bytes.fill(0) }
        }
    }

    companion object {
        const val MAX_CALLS = 50
        const val MAX_LINES = 32
        const val MAX_LINE_LENGTH = 240
        // Stored text longer than this is rejected before decoding.
        private const val MAX_ENCODED_CHARS = 5_000_000
        private const val KEY = "encrypted_calls_v1"
    }
}
