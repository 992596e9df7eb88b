/*
 * What the owner wants from one outgoing call: the goal, questions to ask, background and the
 * limits of what may be agreed. validatedSnapshot() trims the fields and checks their sizes,
 * throwing IllegalArgumentException with a user-facing message when they do not fit.
 */
package com.pelberio.mika.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallTaskBrief(
    val goal: String,
    val questions: List<String> = emptyList(),
    val context: String = "",
    val constraints: String = "",
) {
    fun validatedSnapshot(): CallTaskBrief {
        val snapshot = CallTaskBrief(
            goal.trim(),
            questions.map(String::trim).filter(String::isNotEmpty),
            context.trim(),
            constraints.trim(),
        )
        require(snapshot.goal.isNotEmpty()) { "请填写本次拨打目标" }
        require(snapshot.goal.length <= MAX_GOAL) { "拨打目标过长" }
        require(snapshot.questions.size <= MAX_QUESTIONS && snapshot.questions.all { it.length <= MAX_QUESTION }) {
            "必问事项过多或过长"
        }
        require(snapshot.context.length <= MAX_CONTEXT) { "背景说明过长" }
        require(snapshot.constraints.length <= MAX_CONSTRAINTS) { "授权边界过长" }
        return snapshot
    }

    companion object {
        const val MAX_GOAL = 400
        const val MAX_QUESTIONS = 8
        const val MAX_QUESTION = 200
        const val MAX_CONTEXT = 1000
        const val MAX_CONSTRAINTS = 600
    }
}
