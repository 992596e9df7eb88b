/*
 * Limits on what one sandbox may save to Downloads: at most SHARE_MAX_BYTES in total and
 * SHARE_MAX_FILES files. A share reserves its size first and settles to the size actually
 * saved; a failed share releases its reservation. FileTooLarge is the exporter's refusal of a
 * single file over its own limit.
 */
package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.workspace.SandboxError
import java.io.IOException

internal class ShareQuota {
    private var bytes = 0L
    private var files = 0

    @Synchronized
    fun reserve(size: Long) {
        if (files >= SHARE_MAX_FILES || bytes + size > SHARE_MAX_BYTES) {
            throw SandboxError(
                "share_limit",
                "A task may save at most $SHARE_MAX_FILES files and 500 MB to Downloads.",
                recoverable = false,
            )
        }
        bytes += size
        files++
    }

    @Synchronized
    fun release(size: Long) {
        bytes -= size
        files--
    }

    @Synchronized
    fun settle(reserved: Long, actual: Long) {
        bytes += actual - reserved
    }
}

/** The file is larger than the exporter accepts. */
class FileTooLarge(size: Long) : IOException("File too large to share: $size bytes")
