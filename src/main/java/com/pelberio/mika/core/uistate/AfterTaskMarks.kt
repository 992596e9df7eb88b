/*
 * The tasks that were already on the agent display before the run opened anything there, so the
 * clean-up after the run only touches the tasks the run itself brought up.
 */
package com.pelberio.mika.core.uistate

data class AfterTaskMarks(
    val taskIdsBefore: Set<Int>,
)
