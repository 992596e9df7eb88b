/*
 * Where McpServer hands goals submitted by MCP clients: the host starts a run for the spec and
 * returns a link the client can follow it by.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec

/** 接收 MCP 提交的任务。 */
fun interface McpTaskHost {
    fun submit(spec: RunSpec): McpTaskLink
}

/** A submitted task: its run and the thread it runs in. */
data class McpTaskLink(val runId: RunId, val threadId: String)
