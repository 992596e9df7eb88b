/*
 * Keeps a personal agent in step with the task system. The agent gets actions that start, steer
 * and cancel tasks, and that read or add long-term memory. A polling loop calls refresh, which
 * sets each task's status and progress from saved conversation turns, live run states or persisted
 * run records. A second collector records preview frames, with one recording job per non-terminal
 * conversation that has a live run. send handles user messages one at a time through a mutex, and
 * stop cancels a task in the background, reporting any failure through error.
 */
package com.pelberio.mika.personal

import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.capsule.previewFrames
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.personal.PersonalActions
import com.pelberio.mika.core.personal.PersonalAgent
import com.pelberio.mika.core.personal.PersonalState
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.settings.MemorySwitches
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonalRuntime(private val app: MikaApp) {
    /**
     * SupervisorJob keeps a failed child, such as one recording job or one stop call, from
     * cancelling the polling loop or the recorder collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the replay store is only created when recording or reading frames first needs it.
     */
    private val replays by lazy { PersonalReplayStore(File(app.filesDir, "personal/replays")) }
    val store = FilePersonalStore(File(app.filesDir, "personal/main-v1.json"))
    private val actions = object : PersonalActions {
        override fun start(conversationId: String, goal: String) {
            app.conversations.rename(conversationId, goal.take(50))
            TaskService.start(app, goal, conversationId)
        }
        override fun revise(conversationId: String, instruction: String): String {
            // Fails when no live run exists for the conversation. It also refuses a terminal run,
            // so a finished task is never steered; otherwise the instruction goes to the existing
            // run.
            val run = app.taskState.runs.value.firstOrNull { it.conversationId == conversationId }
                ?: throw IllegalStateException("任务还未就绪或已经结束，请先查看任务详情。")
            if (run.state.value is TaskState.Terminal)
                throw IllegalArgumentException("任务已结束，请明确交代新的任务。")
            run.steer(instruction); return "补充已交给原任务。"
        }
        override fun cancel(conversationId: String): String {
            val run = app.taskState.runs.value.firstOrNull { it.conversationId == conversationId }
                ?: throw IllegalStateException("任务还未就绪或已经结束，请查看任务详情。")
            TaskService.cancel(app, run.key); return "已请求停止，等待执行服务交代当前进展。"
        }
        override fun remember(text: String, quote: String): String {
            // Saves only when memory is on and the quoted user words contain an explicit remember
            // keyword, ignoring case; a quote with none of the listed words throws. The stored
            // quote is capped at 4000 characters, getOrThrow rethrows a failed add, and the cast
            // expects Change.Added.
            if (!app.memory.settings().switches.value.useMemory) throw IllegalArgumentException("记忆已关闭，可在记忆与技能里开启。")
            if (!Regex("记住|记一下|记下来|别忘|remember", RegexOption.IGNORE_CASE).containsMatchIn(quote)) {
                throw IllegalArgumentException("只有明确要求记住的内容才会存入长期记忆。")
            }
            val result = app.memory.store().add(MemoryKind.preference, text, emptyList(),
                MemorySource("user_said", quote.take(4000), "personal-main", System.currentTimeMillis()))
            return "已保存：${(result.getOrThrow() as Change.Added).item.content}"
        }
        override fun memory(): String {
            if (!app.memory.settings().switches.value.useMemory) return "用户关闭了长期记忆。"
            // Returns up to 40 active items, pinned ones first and then the most recently updated,
            // joined by newlines. The result is then cut to 6500 characters, so the last item can
            // end mid-text.
            return app.memory.store().items.value.filter { it.status == MemoryStatus.active }
                .sortedWith(compareByDescending<MemoryItem> { it.pinned }.thenByDescending { it.updatedAt })
                .take(40).joinToString("\n") { it.content }.take(6500)
        }
    }
    /**
     * The model is passed as a lambda, so the agent decides when a model is built, always under
     * the personal-main session.
     */
    val agent = PersonalAgent(store, scope,
        { app.tasks.modelFactory(app, ModelSession.of("personal-main")) }, actions)
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    fun clearError() { _error.value = null }
    /**
     * init can read state here because state is a getter over agent, which is already set above.
     */
    init {
        // Polls every 900 ms while any task is unfinished and every 5 s otherwise. Cancellation is
        // rethrown so the loop ends with the scope, while other errors are only logged so one bad
        // refresh does not stop polling.
        scope.launch { while (isActive) {
            try {
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PersonalAgent", "task refresh failed", e)
            }
            delay(if (state.value.tasks.any { !it.terminal }) 900 else 5_000)
        } }
        scope.launch {
            val jobs = mutableMapOf<String, Job>()
            // Pairs the live runs with the set of non-terminal conversation ids. A recorder is
            // launched for each active id that has a run and no job still active, so a
            // conversation never has two recorders at once.
            combine(app.taskState.runs, state.map { s -> s.tasks.filterNot { it.terminal }.map { it.conversationId }.toSet() }
                .distinctUntilChanged()) { runs, active ->
                runs.filter { it.conversationId in active }.associateBy { it.conversationId } to active
            }.distinctUntilChanged().collect { (runs, active) ->
                active.forEach { id ->
                    runs[id]?.let { if (jobs[id]?.isActive != true) jobs[id] = launch { record(it) } }
                }
                // Keeps only entries whose id is still active and whose job is still running, so a
                // finished recorder can be relaunched on a later emission.
                jobs.keys.retainAll(active.filterTo(mutableSetOf()) { id -> jobs[id]?.isActive == true })
            }
        }
    }
    private val submit = Mutex()
    /**
     * A getter rather than a stored field, so reading it before this declaration still reaches the
     * agent's flow.
     */
    val state: StateFlow<PersonalState> get() = agent.state
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun phonePreview(conversationIds: List<String>): Flow<PersonalPhonePreview?> =
        app.taskState.runs.flatMapLatest { runs ->
            val run = conversationIds.firstNotNullOfOrNull { id -> runs.firstOrNull { it.conversationId == id }?.takeIf { r -> r.state.value !is TaskState.Terminal } }
            if (run == null) flowOf(null) else previewFrames(run.phoneFrames.filterNotNull()).map {
                PersonalPhonePreview(run.conversationId, run.key, it)
            }
        }
    internal suspend fun replayFrames(conversationId: String): List<PersonalReplayFrame> =
        withContext(Dispatchers.IO) { replays.frames(conversationId) }
    private suspend fun record(run: TaskRun) {
        val id = run.conversationId
        // begin and end wrap the collection, so the replay is closed even when recording is
        // cancelled or fails. Each frame is stamped with the wall-clock time it was written.
        replays.begin(id)
        try {
            previewFrames(run.phoneFrames.filterNotNull(), 500L) { _, _ -> }.collect {
                replays.write(PersonalReplayFrame(id, System.currentTimeMillis(), it.width, it.height,
                    it.generation, it.sha256, it.imageBase64))
            }
        } finally {
            replays.end(id)
        }
    }
    /**
     * Concurrent callers wait on the mutex, so the agent receives one message at a time on the IO
     * dispatcher.
     */
    suspend fun send(text: String): Unit = submit.withLock {
        withContext(Dispatchers.IO) { agent.send(text) }
    }
    fun stop(id: String) {
        // Any error, including an unknown id from first(), becomes the error message, with a
        // fallback text when the exception carries none.
        scope.launch { runCatching {
            val task = state.value.tasks.first { it.id == id }
            actions.cancel(task.conversationId)
        }.onFailure { _error.value = it.message ?: "停止任务失败，请打开任务重试。" } }
    }
    private fun refresh() {
        // Skips tasks that are terminal and delivered, except a cancelled one whose result is
        // still the bare cancel text. That task keeps being checked, so a later final turn can
        // replace its result.
        state.value.tasks.filterNot {
            it.terminal && it.delivered && (it.status != "cancelled" || it.result != "已取消")
        }.forEach { task ->
            val final = app.conversations.turns(task.conversationId).lastOrNull()
            if (final != null) {
                val status = when {
                    final.status == "cancelled" -> "cancelled"
                    final.status == "failed" -> "failed"
                    final.result == "partial" -> "partial"
                    final.result == "not_possible" -> "failed"
                    else -> "completed"
                }
                agent.updateTask(task.id, status, result = final.outcome)
                return@forEach
            }
            val run = app.taskState.runs.value.firstOrNull { it.conversationId == task.conversationId }
            val current = run?.state?.value
            // Without a final turn, the live run state supplies status and progress; a missing run
            // falls to the else branch as queued.
            val (status, progress) = when (current) {
                is TaskState.Running -> "running" to (current.narration ?: current.reason ?: current.note)
                is TaskState.WaitingInput -> "needs_you" to current.prompt
                is TaskState.WaitingConfirmation -> "needs_you" to "需要你确认，点开任务处理"
                is TaskState.WaitingTakeover -> "needs_you" to current.message
                is TaskState.Held -> (if (current.reason.queued) "queued" else "paused") to current.reason.why
                is TaskState.Terminal -> "finishing" to "正在保存结果"
                else -> "queued" to "等待开始"
            }
            // With no live run, the latest persisted record for the thread decides. Interrupted
            // marks the task failed, and an ended run with a reply completes or fails by
            // runSucceeded. Otherwise the status from the live state is used.
            val persisted = app.runStore.all().lastOrNull { it.threadId == task.conversationId }
            if (run == null && persisted?.phase == RunPhase.Interrupted) {
                agent.updateTask(task.id, "failed",
                    result = "上次运行中断了。已保留聊天与任务记录，你可以重新交代这件事。")
            } else if (run == null && persisted?.phase == RunPhase.Ended && persisted.reply != null) {
                agent.updateTask(task.id, if (persisted.runSucceeded == true) "completed" else "failed",
                    result = persisted.reply)
            } else agent.updateTask(task.id, status, progress)
        }
    }
}
