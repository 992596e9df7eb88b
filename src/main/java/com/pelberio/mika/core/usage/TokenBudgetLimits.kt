/*
 * The token budgets the settings offer as one-tap choices, and the range a custom budget must fall
 * in.
 */
package com.pelberio.mika.core.usage

object TokenBudgetLimits {
    const val MIN = 10_000L
    const val MAX = 100_000_000L

    val PRESETS: List<Long> = listOf(200_000L, 1_000_000L, 5_000_000L, 20_000_000L)

    fun valid(budget: Long): Boolean = budget in MIN..MAX
}
