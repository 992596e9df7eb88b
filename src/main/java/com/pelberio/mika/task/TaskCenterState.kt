/*
 * The task state the app observes, shared by every run: the run currently shown (its run id,
 * state, files, takeover stage, frames, activities and steers, copied in by TaskRun.show and
 * written through while it stays shown), the list of runs, which runs ended, whether the service
 * is busy, and the parallel limit. shownLock guards switching the shown run.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.cap.phone.display.PipInput
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 任务中心状态。 */
class TaskCenterState {
    val shownLock = Any()

    @Volatile
    var shownRun: TaskRun? = null

    val _runId = MutableStateFlow<String?>(null)
    val _sharedFiles = MutableStateFlow(emptyList<SharedFile>())
    val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    /** The shown state tagged with its conversation. */
    val _shownTask = MutableStateFlow("" to (TaskState.Idle as TaskState))
    val _takeoverStage = MutableStateFlow<Takeover.Stage>(Takeover.Stage.None)
    val _frames = MutableStateFlow<Bitmap?>(null)
    val _activities = MutableStateFlow(emptyList<RunEvent.Activity>())
    val _steers = MutableStateFlow(emptyList<SteerNote>())
    val _pipInput = MutableStateFlow<PipInput?>(null)

    /** The last run id each conversation ended with. */
    val _endedRunIds = MutableStateFlow(emptyMap<String, String?>())
    val _endedRunId = MutableStateFlow<String?>(null)
    val _busy = MutableStateFlow(false)
    val _conversationId = MutableStateFlow<String?>(null)
    val _runs = MutableStateFlow(emptyList<TaskRun>())
    val _activeConversations = MutableStateFlow(emptyList<String>())
    /** Run ids whose stop summary is being written. */
    val _summarizing = MutableStateFlow(emptySet<String>())
    val _parallelLimit = MutableStateFlow<ParallelLimit?>(null)

    val runId: StateFlow<String?> get() = _runId
    val sharedFiles: StateFlow<List<SharedFile>> get() = _sharedFiles
    val state: StateFlow<TaskState> get() = _state
    val shownTask: StateFlow<Pair<String, TaskState>> get() = _shownTask
    val takeoverStage: StateFlow<Takeover.Stage> get() = _takeoverStage
    val frames: StateFlow<Bitmap?> get() = _frames
    val activities: StateFlow<List<RunEvent.Activity>> get() = _activities
    val steers: StateFlow<List<SteerNote>> get() = _steers
    val pipInput: StateFlow<PipInput?> get() = _pipInput
    val endedRunIds: StateFlow<Map<String, String?>> get() = _endedRunIds
    val endedRunId: StateFlow<String?> get() = _endedRunId
    val busy: StateFlow<Boolean> get() = _busy
    val conversationId: StateFlow<String?> get() = _conversationId
    val runs: StateFlow<List<TaskRun>> get() = _runs
    val activeConversations: StateFlow<List<String>> get() = _activeConversations
    val summarizing: StateFlow<Set<String>> get() = _summarizing
    val parallelLimit: StateFlow<ParallelLimit?> get() = _parallelLimit

    /** Set once a second agent display could not be created; parallel runs then stay at one. */
    @Volatile
    var secondDisplayFailed = false
        private set

    fun markSecondDisplayFailed() { secondDisplayFailed = true }

    /** The published run with [key], or null. */
    fun run(key: String): TaskRun? = _runs.value.firstOrNull { it.key == key }

    /** Shows the published run with [key], if there is one. */
    fun show(key: String) { run(key)?.show() }
}
