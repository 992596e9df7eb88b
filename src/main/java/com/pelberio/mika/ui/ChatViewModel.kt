/*
 * Holds the chat screen's state and exposes it as read-only StateFlows. Each private or internal
 * MutableStateFlow pairs with a public view made by asStateFlow, so the screen can watch values it
 * cannot write. The engine's live values and actions all come in through the constructor. Plain
 * maps, sets and counters track per-conversation work next to the flows.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.DeleteBatch
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.QueuedFollowUp
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext

/**
 * The bridge between the task engine and the chat screen. Everything it exposes to the screen is a
 * `StateFlow`; the engine, stores and callbacks it works with are handed in by the caller.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    /** How messages and past conversations are remembered on this device. */
    internal val store: ConversationStore,
    private val serviceBusy: StateFlow<Boolean>,
    internal val appLabel: (String) -> String?,
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String?>,
    private val liveRunId: (String) -> String?,
    private val endedRunIds: StateFlow<Map<String, String>>,
    private val parallelFlag: () -> Boolean,
    internal val shownTask: StateFlow<Pair<String, TaskState>>,
    private val activeConversations: StateFlow<List<String>>,
    private val runGoal: (String) -> String?,
    private val runState: (String) -> StateFlow<TaskState?>,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    internal val learning: LearningActions,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val sandboxReady: StateFlow<Boolean>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    internal val importAttachments: suspend (String, List<String>) -> ImportResult,
    private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>,
    internal val toolLabels: ToolLabels,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val followUps: StateFlow<List<QueuedFollowUp>>,
    private val summarizing: StateFlow<Set<String>>,
    private val clock: () -> Long,
    private val deletionImpact: (String) -> DeleteImpact,
    internal val removeConversation: suspend (String) -> Unit,
    private val keptPage: StateFlow<KeptPage?>,
    private val closeKept: () -> Unit,
    internal val branchWorkspace: BranchWorkspace,
    internal val branchTitle: (String) -> String?,
    internal val sharedDrafts: SharedDraftStore,
    private val sharedDraftUri: (String) -> String?,
    private val io: CoroutineContext,
    private val teaching: () -> Boolean,
    private val onTeachingBlocked: () -> Unit,
) {

    /** A live exchange held off screen while its conversation is not the one shown. */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    // Plain vars like this one change without emitting anything, so the screen only learns of them
    // when some code copies their effect into a flow.
    private var draftStateChanged = false
    private var jumpSerial = 0L
    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    // Parked carries fields with the same names, so each held-off exchange keeps its own pair of
    // these flags separate from the shown conversation's.
    private var pipClosed = false
    private var screenSeen = false
    internal var sharedDraftSerial = 0L

    // Internal, so other code in the module can write here, while the screen only reads it through
    // ui below.
    internal val _ui = MutableStateFlow(ChatUi())
    // asStateFlow wraps _ui without copying it, so every update to _ui shows up here at once.
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    // Starts as null, which means no jump is waiting.
    private val _jump = MutableStateFlow<ChatJump?>(null)
    val jump: StateFlow<ChatJump?> = _jump.asStateFlow()

    // Keyed by String with one ComposerDraft each; it starts empty, so no key has a draft until
    // one is added.
    private val drafts = MutableStateFlow<Map<String, ComposerDraft>>(emptyMap())

    // These three maps share String keys and are plain maps, not flows, so changing them does not
    // notify the screen.
    private val libraryCopies = mutableMapOf<String, () -> Unit>()
    private val librarySources = mutableMapOf<String, LibraryFileHandle>()
    internal val libraryImports = mutableMapOf<String, Int>()

    private val draftConversations: StateFlow<List<ConversationSummary>> = MutableStateFlow(emptyList())

    // Only deleted is seen from outside; the deleting set below is a plain set that the screen
    // never observes.
    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** Conversations whose removal is in progress. */
    internal val deleting = mutableSetOf<String>()

    // Null until a branch copy has a result to show.
    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
    val branchCopy: StateFlow<BranchCopyResult?> = _branchCopy.asStateFlow()

    private val otherRunning: StateFlow<List<String>> = MutableStateFlow(emptyList())

    // Parked exchanges and their Jobs sit in two maps, so adding or removing one entry does not
    // change the other map.
    internal val parked = mutableMapOf<String, Parked>()
    internal val parkedJobs = mutableMapOf<String, Job>()

    // Both start at their defaults, off and zero, when the model is built.
    private var parallelOn = false
    private var liveIndex = 0

    // A plain list of SteerNote values kept apart from the steers flow the constructor gets, so
    // adding to it emits nothing.
    private val held = mutableListOf<SteerNote>()

    // Internal for writing within the module and exposed read-only as deleteBatch, like the other
    // flows here.
    internal val _deleteBatch = MutableStateFlow<DeleteBatch?>(null)
    val deleteBatch: StateFlow<DeleteBatch?> = _deleteBatch.asStateFlow()

    companion object {
        // Given in milliseconds, so 3000L is three seconds.
        const val DONE_LINGER_MS = 3000L
    }
}
