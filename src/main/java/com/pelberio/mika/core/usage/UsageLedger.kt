/*
 * The persistent usage ledger: one JSON file holding, per day and per provider model, the number
 * of calls, HTTP attempts and tokens. Each record reads the current totals, adds the call and
 * writes the file back whole through a temporary file, so a crash never leaves half a ledger.
 * updatePrices, called when the provider settings change, drops the cached totals so the next
 * record reads them from the file again. entries hands the usage page every day's totals.
 */
package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class UsageLedger(private val file: File) : UsageSink {

    /** One day's totals for one provider model. */
    @Serializable
    data class Entry(
        val day: String,
        val providerId: String,
        val model: String,
        val calls: Int = 0,
        val attempts: Int = 0,
        val inputTokens: Long = 0,
        val outputTokens: Long = 0,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** Loaded on first use; an unreadable file starts an empty ledger. */
    private var entries: List<Entry>? = null

    @Synchronized
    override fun record(source: UsageSource, usage: Usage?, attempts: Int) {
        val day = LocalDate.now().toString()
        val current = entries ?: load()
        val old = current.find { it.day == day && it.providerId == source.providerId && it.model == source.model }
            ?: Entry(day, source.providerId, source.model)
        val next = old.copy(
            calls = old.calls + 1,
            attempts = old.attempts + attempts,
            inputTokens = old.inputTokens + (usage?.inputTokens ?: 0),
            outputTokens = old.outputTokens + (usage?.outputTokens ?: 0),
        )
        val updated = current.filterNot { it === old } + next
        entries = updated
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(updated))
        tmp.renameTo(file)
    }

    /** Every day's totals per provider model, as recorded so far. */
    @Synchronized
    fun entries(): List<Entry> = entries ?: load().also { entries = it }

    /** The provider settings changed: the totals are read from the file again on next use. */
    @Synchronized
    fun updatePrices() {
        entries = null
    }

    private fun load(): List<Entry> =
        runCatching { json.decodeFromString<List<Entry>>(file.readText()) }.getOrDefault(emptyList())
}
