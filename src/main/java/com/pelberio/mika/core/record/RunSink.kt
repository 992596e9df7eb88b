/*
 * Receives the events of one run as they happen.
 */
package com.pelberio.mika.core.record

/** 运行事件的接收方。 */
fun interface RunSink {
    fun event(e: RunEvent)
}
