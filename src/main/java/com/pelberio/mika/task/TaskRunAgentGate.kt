/*
 * Holds the agent at two checkpoints: an optional user pick on the phone screen, then the task
 * gate, both reporting states through w.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlin.jvm.internal.Ref

internal class TaskRunAgentGate(
    private val phoneScreen: LazyPhoneScreen,
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val taskGate: TaskGate,
) {
    // 已取得手机屏且当前不是 web 时，先等用户选择，再过任务门
    suspend operator fun invoke(w: (TaskState?) -> Unit) {
        if (phoneScreen.acquired && dispatcher.element?.surface != "web") taskRun.phone?.screen?.let { taskRun.awaitUserPick(it, taskGate, w) }
        // The condition is passed as a lambda rather than a value, so the gate reads the current
        // acquisition and surface whenever it calls it.
        taskGate.pass({ phoneScreen.acquired && dispatcher.element?.surface != "web" }, w)
    }
}
