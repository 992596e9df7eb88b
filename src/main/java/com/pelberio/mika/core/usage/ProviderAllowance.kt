/*
 * Holds a provider's allowance as either a per-key limit or a list of balance amounts.
 */
package com.pelberio.mika.core.usage

/**
 * Provider-native allowance state: either a per-key limit or an account balance.
 */
sealed interface ProviderAllowance {
    data class KeyLimit(
        val remaining: AllowanceMoney?,
        val reset: ResetPeriod? = null,
    ) : ProviderAllowance

    data class Balance(val amounts: List<AllowanceMoney>) : ProviderAllowance
}
