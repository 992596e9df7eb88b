/*
 * The conditions Prerequisites can report about the phone and the app setup. Each one has its own
 * banner and fix in the UI; some block starting a task, the rest only warn.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

sealed interface Problem {
    /** No main model is configured, so nothing can run. */
    data object NoModel : Problem

    /** The phone has not been unlocked since it started; Mika's files cannot be read yet. */
    data object UserLocked : Problem

    /** The accessibility service is not running; [state] tells whether it is switched on. */
    data class Accessibility(val state: AccessibilityState) : Problem

    /** The built-in shell helper is not up; [status] says why. */
    data class PhoneHelper(val status: BuiltinShellStatus) : Problem

    /** The app may not post notifications, so confirmations and results go unseen. */
    data object NotificationsOff : Problem

    /** The attention or result channel was lowered below heads-up importance. */
    data object ChannelLowered : Problem

    /** Android older than 12: the agent display and the shell helper are unavailable. */
    data object SystemTooOld : Problem

    /** On this Android version input focus may leave the agent's display for the main screen. */
    data object FocusMayLeak : Problem
}
