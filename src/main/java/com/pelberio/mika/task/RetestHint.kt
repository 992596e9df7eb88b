/*
 * Adds a hint to a model failure when the main provider was never tested, so the user knows to
 * test it first.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.TaskState

/** 未测试供应商的提示。 */
object RetestHint {
    fun apply(end: TaskState.Failed, untested: String?, hint: (String) -> String): TaskState.Failed =
        if (untested == null) end else end.copy(reason = end.reason + "\n" + hint(untested))
}
