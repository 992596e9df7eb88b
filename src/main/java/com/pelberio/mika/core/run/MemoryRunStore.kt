/*
 * A RunStore that lives only as long as the process, in insertion order. Used where runs need no
 * recovery, such as MCP sessions without a file store.
 */
package com.pelberio.mika.core.run

/** 内存中的运行记录存储。 */
class MemoryRunStore : RunStore {
    private val runs = LinkedHashMap<RunId, StoredRun>()

    @Synchronized
    override fun save(run: StoredRun) {
        runs[run.id] = run
    }

    @Synchronized
    override fun get(id: RunId): StoredRun? = runs[id]

    @Synchronized
    override fun all(): List<StoredRun> = runs.values.toList()

    @Synchronized
    override fun interruptUnfinished() {
        for ((id, run) in runs) {
            if (run.phase == RunPhase.Running) runs[id] = run.copy(phase = RunPhase.Interrupted, active = false)
        }
    }
}
