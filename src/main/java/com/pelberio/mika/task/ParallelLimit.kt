/*
 * How many runs may work at once, and why not more when the device holds it back.
 */
package com.pelberio.mika.task

/** 并行上限；[reason] 说明受限原因。 */
data class ParallelLimit(val max: Int, val reason: String?)
