/*
 * Wraps ChatViewModel.startQueued as a no-argument callback function object.
 */
package com.pelberio.mika.ui

/** Start the queued follow-ups. */
internal class QueueStarter(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.startQueued()
}
