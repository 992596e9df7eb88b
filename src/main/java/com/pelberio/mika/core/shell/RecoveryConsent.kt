/*
 * Which recovery capabilities the user has allowed. A plain value, so a flow of it can be
 * compared and combined.
 */
package com.pelberio.mika.core.shell

data class RecoveryConsent(val allowed: Set<RecoveryCapability> = emptySet()) {
    fun wants(capability: RecoveryCapability): Boolean = capability in allowed
}
