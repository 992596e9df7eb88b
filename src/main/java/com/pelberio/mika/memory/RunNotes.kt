/*
 * What one run did to memory and skills, as shown under its turn: the memory notes, the ids of the
 * memories it used, and the skill notes.
 */
package com.pelberio.mika.memory

import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote

data class RunNotes(
    val conversationId: String,
    val runId: String,
    val memoryNotes: List<MemoryNote>,
    val usedMemory: List<String>,
    val skillNotes: List<SkillNote>,
)
