/*
 * Builds the chat card's thread from a conversation's saved turns and its live runs, and folds a
 * run's activities into the readable places (apps) it went through.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.ui.ScreenCopy

object CapsuleThreads {
    /** The last [panels] past turns, then the live tail; titled from the first turn. */
    fun build(
        past: List<PastTurn>,
        panels: Int,
        live: List<CardRun>,
        summarizing: Set<String>,
        places: (CardRun) -> List<String>,
    ): ChatThread {
        val shown = past.takeLast(panels)
        return ChatThread(
            panels = shown.map { ThreadPanel.Past(it) } +
                live.map { ThreadPanel.Live(it, places(it), it.run.conversationId in summarizing) },
            title = (past.firstOrNull()?.turn?.userText ?: live.firstOrNull()?.run?.goal)?.let(ScreenCopy::plain),
            earlier = past.size > shown.size,
        )
    }

    /** The runs of [conversationId] whose run is not among the saved turns yet. */
    fun liveTail(runs: List<CardRun>, conversationId: String, saved: Set<String>): List<CardRun> =
        runs.filter { it.run.conversationId == conversationId && (it.run.runId == null || it.run.runId !in saved) }

    /** The distinct app labels of the packages [activities] acted on, in order. */
    fun places(activities: List<RunEvent.Activity>, label: (String) -> String): List<String> =
        activities.mapNotNull { a -> a.target?.takeIf { it.contains('.') && !it.contains(' ') } }
            .distinct()
            .map(label)
            .distinct()
}
