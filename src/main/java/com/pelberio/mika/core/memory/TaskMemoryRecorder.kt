/*
 * Turns a finished run's recorded events into a task memory: the goal, when it ran, and a
 * conclusion naming the tools and apps it used and how it ended. A run without events is not
 * remembered.
 */
package com.pelberio.mika.core.memory

import com.pelberio.mika.core.record.RunEvent

object TaskMemoryRecorder {
    fun record(
        goal: String,
        events: List<RunEvent>,
        nowMs: Long,
        id: String,
        toolLabel: (String) -> String,
        appLabel: (String) -> String,
    ): TaskMemory? {
        if (events.isEmpty() || goal.isBlank()) return null
        val tools = events.filterIsInstance<RunEvent.ToolResult>().map { toolLabel(it.name) }.distinct()
        val apps = events.filterIsInstance<RunEvent.Activity>().mapNotNull { it.target }
            .filter { it.contains('.') && !it.contains(' ') }.map(appLabel).distinct()
        val end = events.filterIsInstance<RunEvent.State>().lastOrNull()
        val conclusion = listOfNotNull(
            end?.let { listOfNotNull(it.name, it.detail).joinToString(": ") },
            apps.takeIf { it.isNotEmpty() }?.joinToString(", "),
            tools.takeIf { it.isNotEmpty() }?.joinToString(", "),
        ).joinToString(" · ").take(300)
        return TaskMemory(id = id, goal = goal.trim(), createdAt = nowMs, conclusion = conclusion)
    }
}
