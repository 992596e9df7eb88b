/*
 * The events a run record is made of: state changes, tool results, the actions shown to the user,
 * captured media, the sources behind an answer and the completion-criteria snapshots. Each event
 * carries the wall-clock time it happened at; tool_call_id keeps the wire name it is stored under.
 */
package com.pelberio.mika.core.record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 运行记录中的一条事件。 */
@Serializable
sealed class RunEvent {
    abstract val atMs: Long

    /** A named lifecycle change, with an optional detail. */
    @Serializable
    @SerialName("state")
    data class State(override val atMs: Long, val name: String, val detail: String? = null) : RunEvent()

    /** The result a tool returned at [step]. */
    @Serializable
    @SerialName("tool_result")
    data class ToolResult(
        override val atMs: Long,
        val step: Int,
        val name: String,
        val content: String,
        /** Id of an image attached to the result. */
        val mediaId: String? = null,
        val error: String? = null,
        val durationMs: Long = 0L,
        val tool_call_id: String? = null,
    ) : RunEvent()

    /**
     * One action as shown to the user: tool [label], the app or site it touched and its effect;
     * [kind] "observe" marks a read of the screen, [title] the part of it that was viewed.
     */
    @Serializable
    @SerialName("activity")
    data class Activity(
        override val atMs: Long,
        val step: Int,
        val label: String,
        val target: String? = null,
        val effect: String? = null,
        val failed: Boolean = false,
        val kind: String? = null,
        val title: String? = null,
    ) : RunEvent()

    /** A screenshot taken at [step] in [place]. */
    @Serializable
    @SerialName("media")
    data class Media(
        override val atMs: Long,
        val step: Int,
        val mediaId: String,
        val place: String? = null,
    ) : RunEvent()

    /** The sources the model named for its answer. */
    @Serializable
    @SerialName("sources")
    data class Sources(override val atMs: Long, val items: List<Item>) : RunEvent() {
        @Serializable
        data class Item(
            val step: Int,
            val place: String? = null,
            val title: String? = null,
            val mediaIds: List<String> = emptyList(),
        )
    }

    /** A snapshot of the completion criteria and progress metric. */
    @Serializable
    @SerialName("criteria")
    data class Criteria(
        override val atMs: Long,
        val items: List<String>,
        /** The criteria the last check found met. */
        val lastPassed: List<String> = emptyList(),
        val metric: Progress? = null,
        val complete: Boolean = false,
    ) : RunEvent()

    /** A named count towards a goal, carried inside [Criteria]. */
    @Serializable
    data class Progress(
        val name: String,
        val done: Int? = null,
        val total: Int? = null,
        val boundary: String? = null,
    )
}
