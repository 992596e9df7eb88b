/*
 * Maps each way a run can end onto a failed TaskState with a user-facing message and a FailKind.
 * afterAction and afterFinalTurn first check the tool Outcome and then defer to guard or
 * stepLimit. modelFailed and closeoutFailed classify model errors and closeout reasons.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.tool.Outcome
import kotlinx.serialization.json.JsonPrimitive

/**
 * 停机规则:把"什么时候该停"汇成一处。
 */
internal object StopRules {

    /** 致命的工具结果或守卫判停 → 终态失败;否则 null(无需在此判停)。 */
    fun afterAction(outcome: Outcome, stop: GuardVerdict?): TaskState? = when {
        // A tool failure is checked first, so it yields GaveUp even when a guard verdict is also
        // present.
        outcome is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
        stop != null -> guard(stop)
        else -> null
    }

    /** 最后一轮:工具失败 → 失败;否则按步数上限失败。 */
    fun afterFinalTurn(outcome: Outcome, maxSteps: Int): TaskState =
        when (outcome) {
            is Outcome.Failure -> TaskState.Failed(outcome.message, FailKind.GaveUp)
            else -> stepLimit(maxSteps)
        }

    /**
     * Both afterFinalTurn and closeoutFailed reuse this, so step-limit endings always share one
     * message and the StepLimit kind.
     */
    fun stepLimit(maxSteps: Int) = TaskState.Failed("已达到 $maxSteps 步上限,任务没有完成。", FailKind.StepLimit)

    /** 收尾轮没有给出终答——按 [reason] 给带类型的失败。 */
    fun closeoutFailed(reason: Closeout, maxSteps: Int): TaskState.Failed = when (reason) {
        Closeout.StepLimit -> stepLimit(maxSteps)
        // Finished progress still counts as a Model failure here, because the closeout turn
        // produced no answer.
        Closeout.Completed -> TaskState.Failed("任务进度已经完成,但模型没有给出结果。", FailKind.Model)
        Closeout.NoNewData -> TaskState.Failed("连续 3 次没有读到新数据,任务已停止。", FailKind.Guard)
    }

    fun noAnswer() = TaskState.Failed("模型停止了操作,没有给出回答。", FailKind.Model)

    /** 模型把工具调用当作文字返回、没能执行时的失败。 */
    fun toolCallAsText(): TaskState.Failed =
        TaskState.Failed("模型的工具调用没有被服务端识别,原样作为文字返回了,没能执行。", FailKind.Model)

    /** 模型调用自身异常 → 失败;预算类错误归为 TokenLimit,其余归为 Model。 */
    fun modelFailed(e: Throwable): TaskState.Failed = when (e) {
        // 单任务 token 额度用尽
        is ModelError.TaskBudgetExceeded ->
            TaskState.Failed(userReason(e), FailKind.TokenLimit)
        // 当日预算耗尽
        is ModelError.DailyBudgetExceeded ->
            TaskState.Failed(userReason(e), FailKind.TokenLimit)
        is ModelError ->
            TaskState.Failed(userReason(e), FailKind.Model)
        else ->
            TaskState.Failed("模型调用异常:${e.message ?: e::class.simpleName}", FailKind.Model)
    }

    /** The model error's own user-facing message. */
    private fun userReason(e: ModelError): String = e.message ?: e::class.simpleName.orEmpty()

    /**
     * treeBlind is set only when the evidence value equals the JSON boolean true. A missing key or
     * the string "true" leaves it false.
     */
    fun guard(v: GuardVerdict): TaskState.Failed {
        // 证据里标记控件树读不到时,给出更具体的原因
        val treeBlind = v.evidence["treeBlind"] == JsonPrimitive(true)
        val why = when (v.code) {
            "no_progress" -> if (treeBlind) "控件树读不到操作位置,连续操作后画面仍无可见变化," +
                "无法确认操作是否生效,已停止重试" else "操作多次后画面一直没有变化"
            "read_loop" -> "页面没有变化,反复读也读不出要找的内容"
            "repeating_action" -> "同一个操作反复执行仍没有效果"
            "too_many_failures" -> "操作连续失败"
            "sandbox_loop" -> "同一条命令原样重复仍然失败"
            else -> "触发了操作保护"
        }
        // The raw code is always echoed in parentheses, so an unrecognised code is still
        // identifiable next to the generic fallback text.
        return TaskState.Failed("已安全停止(${v.code}):$why。", FailKind.Guard)
    }
}
