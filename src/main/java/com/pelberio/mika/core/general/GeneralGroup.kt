/*
 * The general tools every run may be offered, whatever capabilities it has: memory search and
 * edit, notifying the user, scheduling tasks and viewing the user's screen.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.AgentTool

object GeneralGroup {
    val tools: List<AgentTool> = listOf(MemorySearch, MemoryEdit, NotifyUser, ScheduleTask, ViewUserScreen)
}
