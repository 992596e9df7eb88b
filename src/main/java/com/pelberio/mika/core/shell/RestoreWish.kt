/*
 * Says which capsule pieces the next start should bring back. of derives the wish from live state,
 * and flags and fromFlags round-trip it through an int.
 */
package com.pelberio.mika.core.shell

/**
 * Which capsule pieces to restore on the next start, also stored as bit flags.
 */
data class RestoreWish(val revive: Boolean, val accessibility: Boolean) {
    /**
     * Both pieces give 1 or 2 = 3, and neither gives 0.
     */
    val flags: Int get() = (if (revive) REVIVE else 0) or (if (accessibility) ACCESSIBILITY else 0)

    companion object {
        const val REVIVE = 1
        const val ACCESSIBILITY = 2
        val NONE = RestoreWish(false, false)

        // Bits other than 1 and 2 are ignored, so fromFlags(7) equals fromFlags(3).
        fun fromFlags(flags: Int) = RestoreWish(flags and REVIVE != 0, flags and ACCESSIBILITY != 0)

        /**
         * When [userExited], nothing is restored. Otherwise the capsule revives when it is always
         * on, a task runs or accessibility is on; accessibility is restored only when reviving and
         * it is both wanted and on.
         */
        fun of(
            capsuleAlways: Boolean,
            taskRunning: Boolean,
            accessibilityWanted: Boolean,
            accessibilityOn: Boolean,
            userExited: Boolean = false,
        ): RestoreWish {
            if (userExited) return NONE
            // Accessibility being on is enough to revive. Wanted and on with nothing else gives
            // (true, true), while wanted but off gives (false, false).
            val revive = capsuleAlways || taskRunning || accessibilityOn
            return RestoreWish(revive, revive && accessibilityWanted && accessibilityOn)
        }
    }
}
