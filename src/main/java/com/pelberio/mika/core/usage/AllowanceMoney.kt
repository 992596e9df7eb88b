/*
 * An amount of money in a provider allowance or balance, kept as the decimal text the provider
 * reported together with its currency code.
 */
package com.pelberio.mika.core.usage

import java.math.BigDecimal

data class AllowanceMoney(
    val amount: BigDecimal,
    val currency: String,
)
