/*
 * The judge's verdict on a finished run: how far the answer met the task, and why.
 */
package com.pelberio.mika.core.agent

/** 结果评判。 */
data class JudgedOutcome(val outcome: RunOutcome, val reason: String? = null)
