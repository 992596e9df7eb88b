/*
 * Keeps the screen on while a run is working: the run's states come in through onState, a lease
 * on the shared wake lock is taken while the run is Running and given back when it waits for the
 * user or ends.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.TaskState

class KeepAwake(private val lease: () -> WakeLockPort) {
    private var held: WakeLockPort? = null

    @Synchronized
    fun onState(state: TaskState) {
        if (state is TaskState.Running) {
            if (held == null) held = lease()
        } else {
            held?.release()
            held = null
        }
    }
}
