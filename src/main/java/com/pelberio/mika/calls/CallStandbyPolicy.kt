/*
 * Stateless boolean rules deciding when calls may be auto-answered, plus a wake-time budget;
 * callers pass in current config and device flags.
 */
package com.pelberio.mika.calls

object CallStandbyPolicy {
    fun optedIn(
        config: CallConfig,
        userUnlocked: Boolean,
    ): Boolean =
        userUnlocked &&
            config.enabled &&
            config.autoAnswer &&
            config.audioVerified &&
            config.credentialsConfigured

    fun interactiveForeground(
        visible: Boolean,
        interactive: Boolean,
        keyguardShowing: Boolean,
    ): Boolean = visible && interactive && !keyguardShowing

    /**
     * Example: unlocked, not in the foreground, service running but notifications denied gives
     * false; a locked user always gives false.
     */
    fun allowsAutomaticAnswer(
        userUnlocked: Boolean,
        interactiveForeground: Boolean,
        serviceRunning: Boolean,
        notificationsAllowed: Boolean,
    ): Boolean = userUnlocked && (interactiveForeground || (serviceRunning && notificationsAllowed))

    // Call length clamped to 15..600 seconds, plus a 10 second margin.
    fun activeWakeBudgetMs(maxCallSeconds: Int): Long = maxCallSeconds.coerceIn(15, 600) * 1_000L + 10_000L
}
