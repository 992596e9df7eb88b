/*
 * The general tools every run may be offered, whatever capabilities it has: memory search and
 * edit, web search, notifying the user, scheduling tasks and viewing the user's screen, and the control-flow
 * tools: asking the user, requesting a confirmation, handing the screen over, handling an obstacle,
 * ending a task not done and waiting.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.AgentTool

object GeneralGroup {
    val tools: List<AgentTool> = listOf(
        MemorySearch, MemoryEdit, WebSearchTool, NotifyUser, ScheduleTask, ViewUserScreen,
        AskUser, RequestConfirmation, HandToUser, HandleObstacle, EndNotDone, Wait,
    )
}
