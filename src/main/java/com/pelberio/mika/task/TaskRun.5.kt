/*
 * Finishes a task run after the agent stops: it writes an optional stop summary, judges and
 * records a successful outcome, and runs post-run learning. All three methods read the volatile
 * kit once into a local, so each call works from one snapshot of the task's models, memory and
 * dispatcher. When the kit is null, the summary still works from the in-memory activity log and
 * models loaded on IO, while outcome judging returns null and learning stops after rememberTask.
 * learnAfter accepts a RunOutcome and uses RunOutcome.Unknown in place of null.
 */
package com.pelberio.mika.task

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.JudgedOutcome
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.OutcomeJudge
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.StopSummary
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.knowledge.AppKnowledgeDrafter
import com.pelberio.mika.core.memory.MemoryExtractor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.ToolLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class TaskRun {
    /**
     * Empty until set; it is the fallback task text wherever the agent's taskText is null, and it
     * is the goal handed to LearnGate and saveRoute.
     */
    private var goal: String = ""
    /**
     * These lateinit fields must be assigned before the methods that read them run, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var service: TaskService
    private lateinit var provenance: RunProvenance
    private lateinit var env: TaskEnvironment
    private lateinit var memoryRuntime: MemoryRuntime
    /**
     * stopSummary copies this list while holding its monitor, so the copy is taken as one atomic
     * step.
     */
    private lateinit var activityLog: ArrayList<RunEvent.Activity>
    private lateinit var conversationId: String

    /**
     * Volatile so that a kit assigned on another thread is visible here.
     */
    @Volatile private var kit: LearnKit? = null

    /**
     * A sentence saying what the run did, if it is worth saying. Null means stay silent.
     * Recorded events are used when they hold any activity, otherwise the in-memory
     * activity log.
     */
    suspend fun stopSummary(draft: String): String? {
        val k = kit // the running task's models and memories, read live
        val runId = _runId.value
        // Recorded events win only if at least one is an Activity; a recorded list with no
        // activity, or a null result, falls back to the in-memory log.
        val events = withContext(Dispatchers.IO) { recordedEvents(runId, k) }
            ?.takeIf { recorded -> recorded.any { it is RunEvent.Activity } }
            ?: synchronized(activityLog) { activityLog.toList() }
        if (!StopSummary.worthSaying(events, draft)) return null
        // With a kit, the light model is the fast one and the main model is the strong one;
        // StopSummary uses the strong model when no fast one exists.
        val (strong, fast) = k?.let { it.model to it.light }
            ?: withContext(Dispatchers.IO) { stopSummaryModels() }
        return StopSummary(fast ?: strong, strong).summarize(
            k?.agent?.taskText ?: goal,
            events,
            draft,
            ToolLabels(knownTools())::label,
            { pkg -> ConfirmationNotifier.appLabel(service, pkg) },
        )
    }

    /**
     * Judges the outcome of a successful finish, records it under the run, hands it to the
     * agent and, when [LearnGate] allows it, saves the run's route.
     * Returns null when nothing was judged (no kit, or not a successful finish).
     */
    suspend fun settleOutcome(
        state: TaskState,
        conversations: ConversationStore,
    ): JudgedOutcome? {
        val k = kit ?: return null
        if (state !is TaskState.Succeeded) return null
        // The judge prefers the light model for its first slot and falls back to the main model.
        val judged = OutcomeJudge(k.light ?: k.model, k.model).judge(
            k.agent.taskText ?: goal,
            state.answer,
            k.priorTurns,
        )
        val runId = _runId.value
        // Without a run id, nothing is recorded, but the agent is still told the outcome below.
        if (runId != null) {
            withContext(Dispatchers.IO) {
                recordOutcome(k, runId, judged, conversations)
            }
        }
        k.agent.noteOutcome(judged.outcome)
        // Both a run id and LearnGate's approval are needed before the route is saved; judged is
        // returned either way.
        if (runId == null || !LearnGate.shouldSaveRoute(k.routesOn, state, judged.outcome, runId, goal)) {
            return judged
        }
        // When the kit has no runStore, route saving is skipped.
        k.runStore?.let { store ->
            val events = withContext(Dispatchers.IO) { store.events(runId) }
            saveRoute(goal, events, k.dispatcher.index)
        }
        return judged
    }

    suspend fun learnAfter(
        state: TaskState,
        outcome: RunOutcome?,
        conversations: ConversationStore,
    ) {
        // This runs before the kit check, so the task is remembered even when no kit exists.
        rememberTask()
        val k = kit ?: return // nothing to learn without a kit
        val runId = _runId.value
        // MemoryExtractor is built only while memory is on; otherwise a null extractor is passed.
        val notes = RunLearning(
            k.switches,
            k.memory,
            memoryRuntime.skills(),
            k.catalog,
            k.memory?.let { MemoryExtractor(k.light ?: k.model) },
            SkillDrafter(k.model),
            { UUID.randomUUID().toString() },
            env.evalHooks.autoApproveSkillDrafts,
            { learningHook() },
            AppKnowledgeDrafter(k.light ?: k.model),
            memoryRuntime.appKnowledge(),
        ).learn(
            RunAftermath(
                conversationId,
                runId,
                k.agent.taskText ?: goal,
                state,
                // The user's utterances are only handed over while memory is on.
                if (k.memory != null) k.utterances?.all ?: emptyList() else emptyList(),
                k.dispatcher.savedChanges,
                k.agent.usedMemoryIds,
                k.dispatcher.definitions().map { it.name }.toSet(),
                k.dispatcher.index,
                { recordedEvents(runId, k) },
                provenance.origin,
                k.knowledge,
                outcome ?: RunOutcome.Unknown,
            ),
        )
        // Publishing and persisting happen only with a run id and at least one non-empty list of
        // notes.
        if (runId != null &&
            (notes.memoryNotes.isNotEmpty() || notes.usedMemory.isNotEmpty() || notes.skillNotes.isNotEmpty())
        ) {
            memoryRuntime.publish(notes)
            // Persist this run's memory trail onto its conversation.
            withContext(Dispatchers.IO) {
                conversations.saveMemoryTrail(conversationId, runId, notes)
            }
        }
    }
}
