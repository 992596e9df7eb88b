/*
 * Read access to finished and running runs' recorded events, for tools that look back at earlier
 * work.
 */
package com.pelberio.mika.core.record

/** 运行记录的只读视图。 */
interface RunRecords {
    /** The events recorded for [runId], or null when there is no such record. */
    fun events(runId: String): List<RunEvent>?
}
