/*
 * Copies a shared stream into a temporary file, capped at the per-file limit and the free space
 * left, then moves it over the final staged file. Returns the number of bytes copied.
 */
package com.pelberio.mika.chat

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object SharedDraftCopy {
    /** Largest image a share may bring in. */
    const val MAX_BYTES = 200L * 1024 * 1024

    /** Space that must stay free on the volume. */
    private const val MIN_FREE = 64L * 1024 * 1024

    fun copy(input: InputStream, output: File, finalOutput: File, availableBytes: () -> Long): Long {
        var total = 0L
        output.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                total += n
                if (total > MAX_BYTES) throw IOException("shared image too large")
                if (availableBytes() - n < MIN_FREE) throw IOException("no space left")
                out.write(buffer, 0, n)
            }
        }
        Files.move(output.toPath(), finalOutput.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return total
    }
}
