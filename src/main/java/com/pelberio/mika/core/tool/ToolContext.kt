/*
 * The per-run state every tool call sees: the shared ToolConfig, the step being executed, the
 * values capabilities put in at task start (keyed by CapabilityKey), the screenshots taken so far,
 * and what memory tools did in this run (the candidate ids offered by memory_search and the
 * memory changes saved).
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.capability.CapabilityKey
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.visual.Recall
import java.util.concurrent.ConcurrentHashMap

class ToolContext(val config: ToolConfig) {
    /** The step number of the call being executed. */
    @Volatile
    var currentStep: Int = 0

    /** Screenshots captured in this run. */
    val shots = Shots()

    private val values = ConcurrentHashMap<String, Any>()
    private var searchCandidates: Set<String>? = null
    private val saved = mutableListOf<Change>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: CapabilityKey<T>): T? = values[key.name] as T?

    fun <T : Any> set(key: CapabilityKey<T>, value: T) {
        values[key.name] = value
    }

    /** Memory tools are offered only when the run has a memory store. */
    fun memoryOn(): Boolean = config.memory != null

    /** Records the ids a memory_search returned; they become editable candidates. */
    @Synchronized
    fun noteMemorySearch(ids: List<String>) {
        searchCandidates = searchCandidates.orEmpty() + ids
    }

    /** Ids offered by memory_search in this run, or null when none ran. */
    @Synchronized
    fun memorySearchCandidates(): Set<String>? = searchCandidates

    /** Records a memory change made by a tool in this run. */
    @Synchronized
    fun noteSaved(change: Change) {
        saved += change
    }

    /** The memory changes tools saved in this run, oldest first. */
    val savedChanges: List<Change> @Synchronized get() = saved.toList()

    /** Numbered screenshots of the run, remembered for later viewing. */
    class Shots {
        private var last = 0
        private val kept = mutableListOf<Recall>()

        /** A fresh shot id. */
        @Synchronized
        fun next(): Int = ++last

        @Synchronized
        fun remember(recall: Recall) {
            kept += recall
        }
    }
}
