/*
 * Holds at most one locked-screen dial request. arm() issues a ticket that expires after 45 s;
 * poll() claims it once the phone is locked while the call conditions still hold, and
 * submissionRejection() makes the last check just before Android is asked to dial. cancel() drops
 * the ticket. Times come from the given monotonic clock.
 */
package com.pelberio.mika.calls

import java.util.UUID

internal class LockedDialGate(private val clock: () -> Long) {
    data class Request(val number: String, val simId: String, val task: CallTaskBrief)

    class Ticket(val id: String, val expiresAtMs: Long, val request: Request)

    enum class Rejection { EXPIRED, CANCELLED, INELIGIBLE }

    sealed class Decision {
        object WaitingForLock : Decision()
        class Claimed(val request: Request) : Decision()
        class Rejected(val reason: Rejection) : Decision()
    }

    private var current: Ticket? = null
    private var claimed = false

    @Synchronized
    fun arm(number: String, simId: String, task: CallTaskBrief): Ticket? {
        if (current != null) return null
        claimed = false
        return Ticket(UUID.randomUUID().toString(), clock() + WINDOW_MS, Request(number, simId, task))
            .also { current = it }
    }

    @Synchronized
    fun poll(ticket: Ticket, locked: Boolean, eligible: Boolean): Decision {
        val rejection = rejection(ticket, eligible)
        if (rejection != null) {
            if (current === ticket) current = null
            return Decision.Rejected(rejection)
        }
        if (claimed) return Decision.Claimed(ticket.request)
        if (!locked) return Decision.WaitingForLock
        claimed = true
        return Decision.Claimed(ticket.request)
    }

    @Synchronized
    fun cancel(ticket: Ticket) {
        if (current === ticket) {
            current = null
            claimed = false
        }
    }

    /** Null when the claimed ticket may be submitted now; [eligible] is asked last. */
    @Synchronized
    fun submissionRejection(ticket: Ticket, eligible: () -> Boolean): Rejection? {
        if (current === ticket && !claimed) return Rejection.CANCELLED
        return rejection(ticket, true) ?: if (eligible()) null else Rejection.INELIGIBLE
    }

    private fun rejection(ticket: Ticket, eligible: Boolean): Rejection? = when {
        current !== ticket -> Rejection.CANCELLED
        clock() >= ticket.expiresAtMs -> Rejection.EXPIRED
        !eligible -> Rejection.INELIGIBLE
        else -> null
    }

    companion object {
        const val WINDOW_MS = 45_000L
    }
}
