/*
 * Fans run events out to whoever is listening. Events are published without suspending; a slow
 * collector loses the oldest buffered events rather than holding up the run.
 */
package com.pelberio.mika.core.run

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 运行事件总线。 */
class RunEventBus : RunSink {
    private val flow = MutableSharedFlow<RunEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Events published from now on. */
    val events: SharedFlow<RunEvent> = flow.asSharedFlow()

    override fun event(e: RunEvent) {
        flow.tryEmit(e)
    }
}
