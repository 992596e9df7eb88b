/*
 * Turns each call-capable telecom account with an active subscription into a CarrierSim, skips
 * accounts without one, and returns an empty list on any exception.
 */
package com.pelberio.mika.calls

import android.telephony.SubscriptionManager

private fun readSims(runtime: CallRuntime): List<CallRuntime.CarrierSim> {
    return try {
        val service = runtime.telecom ?: return emptyList()
        val defaultAccount = service.getDefaultOutgoingPhoneAccount("tel")
        val subscriptions = runtime.app.getSystemService(SubscriptionManager::class.java)
        service.callCapablePhoneAccounts.mapNotNull { account ->
            val id = runtime.subscription(account) ?: return@mapNotNull null
            val info = subscriptions?.getActiveSubscriptionInfo(id) ?: return@mapNotNull null
            // The label falls back to the 1-based slot when the name is blank or absent, so slot 0
            // becomes "SIM 1"; entries are then de-duplicated by id.
            CallRuntime.CarrierSim(
                CallSim(
                    "sim-$id",
                    info.displayName?.toString()?.take(80)
                        ?.takeIf(String::isNotBlank) ?: "SIM ${info.simSlotIndex + 1}",
                    account == defaultAccount,
                ),
                account,
            )
        }.distinctBy { it.info.id }
    } catch (_: Throwable) { emptyList() }
}
