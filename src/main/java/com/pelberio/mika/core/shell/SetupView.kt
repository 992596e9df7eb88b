/*
 * What the phone setup screen shows, as PhoneSetupFlow.view resolves it: the phase, the current
 * step and every step's mark, the failure with the fix to offer, a suspect earlier step, the
 * pairing notification state, and the flags that pick warnings and buttons.
 */
package com.pelberio.mika.core.shell

data class SetupView(
    val phase: SetupPhase,
    /** The step to act on; null once nothing is left. */
    val current: SetupStep?,
    /** A mark for every step. */
    val marks: Map<SetupStep, StepMark>,
    val failure: Failure? = null,
    val suspect: Suspect? = null,
    /** The pairing step needs the pairing notification, which cannot show now. */
    val needsNotifications: Boolean = false,
    /** What keeps the pairing notification from showing, or null. */
    val notifyIssue: PairingNotifyIssue? = null,
    /** The pairing code is read from the notification reply while discovery runs. */
    val autoRead: Boolean = false,
    /** The pairing port is known, so the user need not type it. */
    val portFound: Boolean = false,
    /** Restricted settings block the accessibility switch; app info lifts that. */
    val showAppInfo: Boolean = false,
    /** The user went back to an earlier step. */
    val revisiting: Boolean = false,
    /** How the helper is restarted later; the success note depends on it. */
    val restart: HelperRestart = HelperRestart.None,
    /** Offer the USB start command as the way forward. */
    val usbFallback: Boolean = false,
) {
    /** A failure and the fix the screen offers for it. */
    data class Failure(val reason: BuiltinShellFailure, val fix: BuiltinShellFix = reason.defaultFix)

    /** An earlier [step] that a probe shows undone although later progress was recorded. */
    data class Suspect(val step: SetupStep)
}
