/*
 * Identifies whose calls a metered model records: the provider the tokens are billed by and the
 * model at that provider.
 */
package com.pelberio.mika.core.usage

data class UsageSource(
    val providerId: String,
    val model: String,
)
