/*
 * The chat card's thread: the shown past turns of its conversation (each with the places its run
 * visited) followed by the live runs not yet saved as turns, whether earlier turns are hidden,
 * and the conversation's title.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.Turn

data class PastTurn(val turn: Turn, val places: List<String>)

sealed interface ThreadPanel {
    data class Past(val turn: PastTurn) : ThreadPanel

    data class Live(val run: CardRun, val places: List<String>, val summarizing: Boolean) : ThreadPanel
}

data class ChatThread(
    val panels: List<ThreadPanel>,
    val title: String? = null,
    val earlier: Boolean = false,
)
