/*
 * Learns from a finished run once no other run is busy (the hook waits for that): the memory
 * changes its tools saved become notes, lasting facts the user stated are extracted into memory
 * while memory is on, and for a run judged fully done each app it worked in gets a revised
 * knowledge note proposed for review. The notes come back for the run's turn.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.UserUtterances
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.memory.AppKnowledgeFiles
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.MemorySwitches
import com.pelberio.mika.skills.PersonalSkillFiles

class RunLearning(
    private val switches: MemorySwitches,
    private val memory: MemoryStore?,
    private val skills: PersonalSkillFiles,
    private val catalog: GuideCatalog,
    private val extractor: MemoryExtractor?,
    private val skillDrafter: SkillDrafter,
    private val newId: () -> String,
    private val autoApproveSkillDrafts: Boolean,
    /** Waits until learning may start. */
    private val beforeLearning: suspend () -> Unit,
    private val knowledgeDrafter: AppKnowledgeDrafter,
    private val appKnowledge: AppKnowledgeFiles,
) {
    suspend fun learn(a: RunAftermath): RunNotes {
        beforeLearning()
        val notes = a.savedChanges.map(::noteOf).toMutableList()
        val store = memory
        if (store != null && extractor != null && switches.useMemory && a.utterances.isNotEmpty()) {
            val found = extractor.extract(UserUtterances(a.utterances, a.utterances), store.items.value)
            for (c in found) {
                val source = MemorySource("extracted", c.quote, a.conversationId, System.currentTimeMillis())
                store.add(c.kind, c.content, emptyList(), source).onSuccess { notes += noteOf(it) }
            }
        }
        if (a.outcome == RunOutcome.Done && a.state is TaskState.Succeeded) proposeKnowledge(a)
        return RunNotes(a.conversationId, a.runId.orEmpty(), notes, a.usedMemoryIds, emptyList())
    }

    /** Proposes a revised note for every app or site the run acted on, from its actions. */
    private suspend fun proposeKnowledge(a: RunAftermath) {
        val activities = a.events().orEmpty().filterIsInstance<RunEvent.Activity>()
        val places = activities.mapNotNull { it.target?.takeIf(String::isNotBlank) }.distinct()
        if (places.isEmpty()) return
        val transcript = activities.joinToString("\n") { act ->
            "${act.step}. ${act.label}" + act.target?.let { " @ $it" }.orEmpty() +
                act.effect?.let { " -> $it" }.orEmpty() + if (act.failed) " (failed)" else ""
        }
        val known = appKnowledge.notes().values
        for (place in places) {
            val current = known.firstOrNull {
                it.name == place && !it.replaced &&
                    it.stage != AppKnowledgeStage.Draft && it.stage != AppKnowledgeStage.Archived
            }?.text
            val text = runCatching { knowledgeDrafter.draft(place, a.goal, transcript, current) }.getOrNull() ?: continue
            if (text != current) runCatching { appKnowledge.propose(place, text) }
        }
    }

    private fun noteOf(change: Change): MemoryNote = when (change) {
        is Change.Added -> MemoryNote("saved", change.item.content, change.item.id, change.undoToken)
        is Change.Updated -> MemoryNote("updated", change.item.content, change.item.id, change.undoToken)
        is Change.Forgot -> MemoryNote("forgot", change.item.content, change.item.id, change.undoToken)
    }
}

/** The wait before this run's learning starts: until no run is active. */
internal suspend fun TaskRun.learningHook() = LearningWait(this).await()
