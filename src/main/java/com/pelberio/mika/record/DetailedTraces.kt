/*
 * Detailed traces of model calls, kept only in builds that support them (debug builds), as files
 * under files/traces.
 */
package com.pelberio.mika.record

import android.content.Context
import com.pelberio.mika.BuildConfig
import java.io.File

/** 详细运行轨迹。 */
class DetailedTraces(context: Context) {
    /** The directory the traces are written to. */
    val store: File = File(context.filesDir, "traces")

    companion object {
        val supportedBuild: Boolean get() = BuildConfig.DEBUG
    }
}
