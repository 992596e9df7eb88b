/*
 * Storage of run lifecycle records, keyed by run id. save replaces the record with the same id,
 * and interruptUnfinished marks every run still Running as Interrupted.
 */
package com.pelberio.mika.core.run

/** 运行记录存储。 */
interface RunStore {
    fun save(run: StoredRun)
    fun get(id: RunId): StoredRun?
    /** All records, oldest first. */
    fun all(): List<StoredRun>
    fun interruptUnfinished()
}
