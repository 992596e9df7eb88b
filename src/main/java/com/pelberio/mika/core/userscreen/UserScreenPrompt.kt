/*
 * How a shared screen is described to the model: its capture time as local minutes.
 */
package com.pelberio.mika.core.userscreen

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Prompt-facing text about shared screens. */
object UserScreenPrompt {
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** [takenAt] (epoch ms) in [zone], for example "2025-03-01 14:05". */
    fun time(takenAt: Long, zone: ZoneId): String =
        TIME.format(Instant.ofEpochMilli(takenAt).atZone(zone))
}
