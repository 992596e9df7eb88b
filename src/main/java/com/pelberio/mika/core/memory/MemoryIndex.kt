/*
 * A throwaway keyword index over memory items. search splits the query into Latin words, digit
 * runs and Chinese character pairs, scores each active item by the terms found in its content
 * (1 each) and keywords (2 each), and returns the best [limit] hits with their scores.
 */
package com.pelberio.mika.core.memory

/**
 * Ranks [items] against a query; only active items take part.
 */
class MemoryIndex(private val items: List<MemoryItem>) {

    fun search(query: String, limit: Int): List<Pair<MemoryItem, Int>> {
        val terms = terms(query)
        if (terms.isEmpty()) return emptyList()
        return items.asSequence()
            .filter { it.status == MemoryStatus.active }
            .map { item ->
                val content = item.content.lowercase()
                val keywords = item.keywords.joinToString(" ").lowercase()
                item to terms.sumOf { t -> (if (t in content) 1 else 0) + (if (t in keywords) 2 else 0) }
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<MemoryItem, Int>> { it.second }.thenByDescending { it.first.updatedAt })
            .take(limit)
            .toList()
    }

    private fun terms(query: String): Set<String> {
        val q = query.lowercase()
        val out = linkedSetOf<String>()
        Regex("[a-z0-9]+").findAll(q).forEach { out += it.value }
        Regex("[\\u4e00-\\u9fff]+").findAll(q).forEach { m ->
            val run = m.value
            if (run.length == 1) out += run else for (i in 0 until run.length - 1) out += run.substring(i, i + 2)
        }
        return out
    }
}
