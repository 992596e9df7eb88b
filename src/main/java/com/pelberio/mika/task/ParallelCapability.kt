/*
 * Decides how many runs may work in parallel: one below Android 10 (no second display for the
 * agent), on low-RAM devices, or once a second display failed; otherwise the user's maximum.
 */
package com.pelberio.mika.task

/** 并行能力检测。 */
object ParallelCapability {
    /** The reason of the limit set once a second display failed. */
    const val SECOND_DISPLAY_FAILED = "second_display_failed"

    fun detect(sdk: Int, lowRam: Boolean, userMax: Int, secondDisplayFailed: Boolean): ParallelLimit = when {
        sdk < 29 -> ParallelLimit(1, "android_too_old")
        lowRam -> ParallelLimit(1, "low_ram")
        secondDisplayFailed -> ParallelLimit(1, SECOND_DISPLAY_FAILED)
        else -> ParallelLimit(userMax.coerceAtLeast(1), null)
    }
}
