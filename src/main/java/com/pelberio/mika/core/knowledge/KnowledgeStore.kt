/*
 * The agent's knowledge: the bundled guides, the user's personal notes (markdown files under a
 * directory) and the learned app notes that are in use. search ranks notes by the query words
 * found in them; read returns one note by key.
 */
package com.pelberio.mika.core.knowledge

import java.io.File

class KnowledgeStore(
    private val bundled: Map<String, String>,
    private val user: Map<String, String>,
    private val learned: Map<String, LearnedNote>,
) {
    /** Every note in use by key; learned notes count only once on trial or verified. */
    fun all(): Map<String, String> = bundled + user + learned
        .filterValues { it.stage == AppKnowledgeStage.Trial || it.stage == AppKnowledgeStage.Verified }
        .mapValues { it.value.text }

    fun read(key: String): String? = all()[key]

    /** Up to [limit] keys whose text or key holds the most query words. */
    fun search(query: String, limit: Int): List<String> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return all().map { (k, v) -> k to words.count { w -> w in k.lowercase() || w in v.lowercase() } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(limit).map { it.first }
    }

    companion object {
        /** The markdown files under [dir] by their path relative to it; none when it is missing. */
        fun loadNotes(dir: File): Map<String, String> =
            if (!dir.isDirectory) emptyMap()
            else dir.walkTopDown().filter { it.isFile && it.extension == "md" }
                .associate { it.relativeTo(dir).path to it.readText() }

        /** The bundled guides by name. */
        fun loadBundled(): Map<String, String> =
            GuideCatalog.loadBundled().items.associate { it.name to it.markdown }
    }
}
