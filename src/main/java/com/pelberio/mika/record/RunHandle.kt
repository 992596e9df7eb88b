/*
 * One open run record. Every event is appended to the run's file as one JSON line as it happens;
 * close() ends the record.
 */
package com.pelberio.mika.record

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import java.io.File
import java.io.FileWriter

/** 打开的运行记录。 */
class RunHandle internal constructor(val runId: String, file: File) : RunSink {
    private val out = FileWriter(file, true)
    private var closed = false

    @Synchronized
    override fun event(e: RunEvent) {
        if (closed) return
        runCatching {
            out.write(RunStore.json.encodeToString(RunEvent.serializer(), e))
            out.write("\n")
            out.flush()
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        runCatching { out.close() }
    }
}
