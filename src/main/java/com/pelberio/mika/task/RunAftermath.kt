/*
 * What a finished run leaves for learning: its conversation and run id, the goal and end state,
 * what the user said (only while memory is on), the memory changes its tools saved, the memory it
 * used, its tools, a late reader of its recorded events, where it came from, the knowledge it ran
 * with and the judged outcome.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.ToolIndex

class RunAftermath(
    val conversationId: String,
    val runId: String?,
    val goal: String,
    val state: TaskState,
    val utterances: List<String>,
    val savedChanges: List<Change>,
    val usedMemoryIds: List<String>,
    val toolNames: Set<String>,
    val tools: ToolIndex,
    /** The recorded events, read when learning needs them; null when there is no record. */
    val events: () -> List<RunEvent>?,
    val origin: RunOrigin,
    val knowledge: KnowledgeStore,
    val outcome: RunOutcome,
)
