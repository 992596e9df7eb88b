/*
 * Formats model-usage numbers for the run pages: token counts in a short form such as "850",
 * "12.3k" or "1.5M", the same way for a run's use and for its budget.
 */
package com.pelberio.mika.ui

import java.util.Locale

/** Usage copy. */
internal object UsageCopy {
    /** A token count in short form; a trailing ".0" is dropped, so 100000 reads "100k". */
    fun tokens(count: Long): String = when {
        count >= 1_000_000 -> short(count / 1_000_000.0) + "M"
        count >= 1_000 -> short(count / 1_000.0) + "k"
        else -> count.toString()
    }

    private fun short(value: Double): String =
        String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
}
