/*
 * Keeps the owner's saved call rules (what Mika may pass on during a phone call) in a small text
 * file under filesDir. load() reads the file once into memory, and promptSnapshot() returns the
 * rules for the realtime prompt, reading the file if load() has not run yet.
 */
package com.pelberio.mika.calls.instructions

import android.content.Context
import java.io.File

class CallInstructionStore(private val file: File) {
    @Volatile
    private var cached: String? = null

    /** Reads the stored rules; a missing file means no rules. */
    @Synchronized
    fun load(): String {
        val text = if (file.exists()) file.readText(Charsets.UTF_8).take(MAX_CHARS) else ""
        cached = text
        return text
    }

    /** The rules for one call; throws when the file exists but cannot be read. */
    fun promptSnapshot(): String = cached ?: load()

    companion object {
        private const val MAX_CHARS = 4_000

        fun create(context: Context): CallInstructionStore =
            CallInstructionStore(File(context.filesDir, "call-instructions.txt"))
    }
}
