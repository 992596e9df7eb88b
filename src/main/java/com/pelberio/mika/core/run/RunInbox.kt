/*
 * The inbox of one agent run. Steers (messages the user sends while the run works) wait here
 * until the loop takes them between steps; leftovers are handed off when the run ends. Answers,
 * confirmations and hand-backs are only accepted while the loop waits for that kind of input, and
 * cancel() stops the loop bound to the inbox.
 */
package com.pelberio.mika.core.run

import kotlinx.coroutines.CompletableDeferred

/** 运行收件箱。 */
class RunInbox {
    /** A steer waiting for the loop; [currentTaskOnly] steers only apply to this run. */
    data class Steer(val messageId: String, val text: String, val currentTaskOnly: Boolean)

    private val lock = Any()
    private val steers = ArrayList<Steer>()
    private var closed = false
    private var cancelled = false
    private var onCancel: (() -> Unit)? = null
    private var waiting: Waiting? = null

    private class Waiting(val accepts: (RunInput) -> Boolean, val reply: CompletableDeferred<RunInput>)

    fun steer(messageId: String, text: String): InputReceipt = add(Steer(messageId, text, false))

    fun steerCurrent(messageId: String, text: String): InputReceipt = add(Steer(messageId, text, true))

    private fun add(s: Steer): InputReceipt = synchronized(lock) {
        if (closed) InputReceipt.Closed else { steers += s; InputReceipt.Accepted }
    }

    /** Removes a steer the loop has not taken yet; false when it is gone already. */
    fun withdrawSteer(messageId: String): Boolean = synchronized(lock) {
        steers.removeAll { it.messageId == messageId }
    }

    /** The steers that arrived since the last call, oldest first. */
    fun takeSteers(): List<Steer> = synchronized(lock) {
        steers.toList().also { steers.clear() }
    }

    /** Closes the inbox and returns the steers the loop never took. */
    fun handoffUnconsumed(): List<Steer> = synchronized(lock) {
        closed = true
        steers.toList().also { steers.clear() }
    }

    /** Hands [input] to the loop if it is waiting for it right now. */
    fun send(input: RunInput): InputReceipt = synchronized(lock) {
        val w = waiting
        when {
            closed -> InputReceipt.Closed
            w == null || !w.accepts(input) -> InputReceipt.NotWaiting
            else -> {
                waiting = null
                w.reply.complete(input)
                InputReceipt.Accepted
            }
        }
    }

    /** Suspends the loop until an input [accepts] takes arrives; [onWaiting] runs once such an input would be taken. */
    suspend fun await(accepts: (RunInput) -> Boolean, onWaiting: () -> Unit = {}): RunInput {
        val reply = CompletableDeferred<RunInput>()
        synchronized(lock) { waiting = Waiting(accepts, reply) }
        onWaiting()
        try {
            return reply.await()
        } finally {
            synchronized(lock) { if (waiting?.reply === reply) waiting = null }
        }
    }

    /** Binds the loop's stop action; a cancel that came earlier stops it at once. */
    fun bind(stop: () -> Unit) {
        val now = synchronized(lock) { onCancel = stop; cancelled }
        if (now) stop()
    }

    fun cancel() {
        val stop = synchronized(lock) { cancelled = true; onCancel }
        stop?.invoke()
    }
}
