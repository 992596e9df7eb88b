/*
 * How a tool call ended when that matters to the run beyond its JSON reply: Failure ends the task
 * as given up with [message]; UserPeek asks the user to look at the phone, with an optional title
 * and the normalised reason; Ask puts a question to the user and waits for the answer.
 */
package com.pelberio.mika.core.tool

sealed interface Outcome {
    data class Failure(val message: String) : Outcome

    data class UserPeek(val message: String, val title: String?, val reason: String) : Outcome

    /** The user is asked [prompt], optionally offered [options] to pick from. */
    data class Ask(val prompt: String, val options: List<String>?) : Outcome
}
