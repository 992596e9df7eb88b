/*
 * The recorded runs of remote tasks, exported for the caller that started them.
 */
package com.pelberio.mika.core.remote

import kotlinx.serialization.json.JsonObject

/** 远程任务运行记录的导出来源。 */
interface RunExportSource {
    /** The records visible to [owner]. */
    fun scope(owner: String): RunExportSource

    /** The run record of task [taskId] as JSON, or null when there is none. */
    fun export(taskId: String): JsonObject?
}
