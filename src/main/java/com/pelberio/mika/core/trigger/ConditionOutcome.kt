/*
 * The result of a condition-check run: the condition holds, does not hold, or could not be
 * checked. checkGoal is the goal a check run gets, and parse reads that run's final answer, whose
 * first line is MET or NOT_MET and whose optional VALUE: line carries the observed value.
 */
package com.pelberio.mika.core.trigger

sealed class ConditionOutcome {
    data class Met(val value: String? = null) : ConditionOutcome()
    data class NotMet(val value: String? = null) : ConditionOutcome()
    data class Error(val reason: String) : ConditionOutcome()

    companion object {
        /** The goal of a run that checks [condition] and answers in the form [parse] reads. */
        fun checkGoal(condition: String, lastValue: String?): String = buildString {
            append("Check this condition without changing anything: ").append(condition).append('\n')
            lastValue?.let { append("The value seen at the last check was: ").append(it).append('\n') }
            append("Finish with an answer whose first line is exactly MET or NOT_MET, ")
            append("then a line VALUE: <the value you observed>.")
        }

        /** Reads a check run's answer; an answer without MET or NOT_MET is an Error. */
        fun parse(answer: String): ConditionOutcome {
            val lines = answer.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val value = lines.firstOrNull { it.startsWith("VALUE:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.ifEmpty { null }
            val verdict = lines.firstOrNull { it.uppercase().trimStart('*').startsWith("MET") || it.uppercase().trimStart('*').startsWith("NOT_MET") }
                ?.uppercase()?.trimStart('*')
            return when {
                verdict == null -> Error(answer.trim().take(200).ifEmpty { "no answer" })
                verdict.startsWith("NOT_MET") -> NotMet(value)
                else -> Met(value)
            }
        }
    }
}
