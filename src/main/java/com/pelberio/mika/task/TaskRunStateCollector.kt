/*
 * Receives agent task states and decides, for each one, whether to drop it, apply it quietly, or
 * send it through takeover, publishing and the evaluation hooks.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.flow.FlowCollector

internal class TaskRunStateCollector(
    private val taskRun: TaskRun,
    private val handover: Takeover,
    private val agent: AgentLoop,
) : FlowCollector<TaskState> {
    override suspend fun emit(value: TaskState) {
        // Idle 不上报
        if (value == TaskState.Idle) return
        if (value is TaskState.Running) {
            // 带预览的 Running：任务门有待处理的移走或用户在页状态时不上报
            if (value.preview != null) { if (taskRun.gate?.movedAwayPending == true) return; if (taskRun.gate?.userOnPagePending == true) return }
        }
        // 与当前 Running 只差预览：在 publishLock 下直接置入状态（已结束则不置），不走接管与发布
        val cur = taskRun._state.value as? TaskState.Running
        // Example: current Running with preview A and an incoming Running that is equal apart from
        // preview B passes; any other differing field makes the copy comparison fail and takes the
        // full path.
        if (value is TaskState.Running && cur != null && cur.preview != value.preview && cur.copy(preview = value.preview) == value) {
            synchronized(taskRun.publishLock) { if (!taskRun.ended) taskRun.setState(value) }
            return
        }
        // Takeover sees each state before it is published.
        handover.onState(value)
        taskRun.publish(value)
        // 评测钩子：有预设答案时自动作答
        taskRun.env.evalHooks.answerFor(value)?.let { agent.answerInput(it) }
        // 评测钩子：有预设决定时自动确认或拒绝
        taskRun.env.evalHooks.decisionFor(value)?.let { agent.answerConfirmation(it) }
    }
}
