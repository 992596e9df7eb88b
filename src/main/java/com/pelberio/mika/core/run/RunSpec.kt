/*
 * What a run is asked to do: its id, goal and thread, where it came from, and the limits a child
 * or restricted run carries (read-only, granted capabilities, step budget). priorTurns are the
 * earlier turns of the thread the run continues.
 */
package com.pelberio.mika.core.run

import com.pelberio.mika.core.agent.Turn

/** 一次运行的规格。 */
data class RunSpec(
    val id: RunId,
    val goal: String,
    /** The conversation the run belongs to. */
    val threadId: String,
    val provenance: RunProvenance = RunProvenance(),
    /** A read-only run may only observe. */
    val readOnly: Boolean = false,
    /** Capability ids the run may use; null means unrestricted. */
    val capabilities: Set<String>? = null,
    /** Most steps the run may take; null means no budget of its own. */
    val stepBudget: Int? = null,
    val priorTurns: List<Turn> = emptyList(),
)
