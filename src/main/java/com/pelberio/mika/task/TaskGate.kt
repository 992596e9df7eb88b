/*
 * Blocks a task loop before each step until no hold condition applies, and reports each hold
 * through the caller's setWaiting callback. The holds come from StateFlows: the user-on-page and
 * moved-away flags are set by callbacks, while shell availability and the lock state come from the
 * constructor. A resume counter that only grows is the shared release signal. Each pause records
 * the counter and waits for it to change, so one resume() wakes every waiter and also clears the
 * user-on-page flag. After any wait, pass checks every condition again from the top.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 任务执行循环里的等待协调点。
 *
 * [pass] 在每步执行前检查是否要停下：用户在页面上（[onUserOnPage]）、shell 不可用、
 * 任务被移走（[onTaskMovedAway]）或锁屏时，经 setWaiting 报出 [TaskState.Held]，条件解除后再放行。
 * [pauseForUser] 暂停等用户续跑（[resume]）。
 * [unattendedUnlock] 是可选通道：锁屏时调用它尝试解锁，之后仍锁着就抛出 [UnattendedLockException]；
 * 为空时等待 [locked] 变为假。
 */
class TaskGate(
    private val locked: StateFlow<Boolean>,
    private val shellAvailable: StateFlow<Boolean>,
    private val refreshLocked: (() -> Unit)? = null,
    private val unattendedUnlock: (suspend () -> String)? = null,
    private val unlockFailureMessage: () -> String = { tr(R.string.trigger_unlock_failed) },
    private val moveBack: suspend () -> Boolean,
) {
    // The text properties use get(), so tr runs on every access and returns the current
    // translation instead of a cached one.
    companion object {
        /** 锁屏时任务停下的等待原因。 */
        val LOCKED: GateReason = GateReason("waiting_unlock")

        /** 可由用户续跑的暂停原因。 */
        fun paused(why: String): GateReason = GateReason("paused", why, true)

        /** 等用户本人完成下一步的等待原因。 */
        fun userStep(why: String): GateReason = GateReason("waiting_user", why, awaitsUser = true)

        /** 选取提示文案；[app] 非空时带上 App 名。 */
        fun pickCopy(app: String?): String =
            app?.let { tr(R.string.gate_pick_app, it) } ?: tr(R.string.gate_pick_system)

        /** 完成提示文案；[app] 非空时带上 App 名。 */
        fun finishCopy(app: String?): String =
            app?.let { tr(R.string.gate_finish_app, it) } ?: tr(R.string.gate_finish_unknown)

        /** 任务被移走后暂停的原因文案（[movedAwayPending]）。 */
        val MOVED_AWAY: String get() = tr(R.string.gate_moved_away)

        /** 拉回任务失败后暂停的原因文案。 */
        val MOVE_BACK_FAILED: String get() = tr(R.string.gate_move_back_failed)

        /** shell 不可用时暂停的原因文案。 */
        val SHELL_DOWN: String get() = tr(R.string.gate_shell_down)

        /** 用户在页面上时暂停的原因文案。 */
        val USER_ON_PAGE: String get() = tr(R.string.gate_user_on_page)
    }

    private val movedAway = MutableStateFlow(false)

    /**
     * 任务被移走后置真：[pass] 等续跑后用 [moveBack] 拉回任务。
     * 拉不回时暂停等用户续跑后再试；shell 可用时清除标记。
     */
    fun onTaskMovedAway() {
        // The counter is recorded only on the first move, so a resume that arrives between the
        // move and pass still ends the pause. For example, the counter is 3 at the move and resume
        // makes it 4, so pass sees 4 != 3 and goes on at once. Later moves keep the older record.
        if (!movedAway.value) resumesAtMove = resumes.value
        movedAway.value = true
    }

    val movedAwayPending: Boolean get() = movedAway.value

    /** 用户在页面上：[pass] 挂起，直到 [resume] 清除它。 */
    private val userOnPage = MutableStateFlow(false)

    fun onUserOnPage() { userOnPage.value = true }
    val userOnPagePending: Boolean get() = userOnPage.value

    /** 续跑计数：每次 [resume] 加一，唤醒所有等待方。 */
    private val resumes = MutableStateFlow(0)
    /** 首次移走时的续跑计数快照：之后来的续跑才结束移走引起的暂停。 */
    @Volatile
    private var resumesAtMove = 0

    // Waiters compare the counter against their own recorded value, so a resume issued before a
    // pause records it does not release that pause.
    fun resume() { resumes.update { it + 1 }; userOnPage.value = false }

    /**
     * 通过才返回。每轮依次检查：用户在页面上 → 在手机上且 shell 不可用 →
     * 在手机上且任务被移走 → 锁屏；都不满足时清掉等待态并返回。
     * [phone] 表示本轮是否在手机上执行，[setWaiting] 管可见的等待态。
     */
    suspend fun pass(phone: () -> Boolean = { true }, setWaiting: (TaskState?) -> Unit) {
        while (true) {
            // The lock state is refreshed before it is read, so the lock check uses a current
            // value.
            refreshLocked?.invoke()
            // phone() is read once per round, so the shell check and the moved-away check agree
            // with each other.
            val side = phone()
            // The first matching branch wins. After any wait the loop starts over, so a condition
            // raised during the wait is still caught.
            when {
                userOnPage.value ->
                    setWaiting(TaskState.Held(paused(USER_ON_PAGE))).also {
                        // This wait ends only when resume clears the flag; the counter plays no
                        // part here.
                        userOnPage.first { !it }
                    }
                side && !shellAvailable.value ->
                    pauseUntilResume(SHELL_DOWN, setWaiting)
                side && movedAway.value -> {
                    pauseUntilResume(MOVED_AWAY, setWaiting, resumesAtMove)
                    // shell 可用时尝试拉回，失败就暂停等续跑后重试。
                    while (shellAvailable.value && !moveBack()) {
                        pauseUntilResume(MOVE_BACK_FAILED, setWaiting)
                    }
                    if (shellAvailable.value) movedAway.value = false
                }
                locked.value -> {
                    setWaiting(TaskState.Held(LOCKED))
                    val unlock = unattendedUnlock
                    if (unlock == null) {
                        locked.first { !it }
                    } else {
                        // The returned stage string is carried into the exception if the screen is
                        // still locked.
                        val stage = unlock()
                        // The exception leaves pass without clearing the waiting state.
                        if (locked.value) {
                            throw UnattendedLockException(unlockFailureMessage(), stage)
                        }
                    }
                }
                else -> { setWaiting(null); return }
            }
        }
    }

    /** 暂停等用户续跑；续跑信号来了才继续。 */
    suspend fun pauseForUser(why: String, setWaiting: (TaskState) -> Unit) {
        // The counter is recorded before the state is shown, so a resume sent in reply to that
        // state is not missed.
        val seenResume = resumes.value
        setWaiting(TaskState.Held(GateReason("paused", why, true, true)))
        resumes.first { it != seenResume }
    }

    /** 发出暂停态，等续跑计数离开 [seenResume]。 */
    private suspend fun pauseUntilResume(why: String, setWaiting: (TaskState?) -> Unit, seenResume: Int = resumes.value) {
        setWaiting(TaskState.Held(paused(why)))
        // The default seenResume is read at call time, before the state is shown.
        resumes.first { it != seenResume }
    }
}
