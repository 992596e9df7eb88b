/*
 * Turns a SystemStatus snapshot and whether a main model is ready into the list of problems the
 * screens show, blockers first. Only blockers stop a task from starting; the others are warnings
 * that limit what the agent can do on the phone.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

object Prerequisites {
    /** Before Android 13 the focused display can follow a tap on the main screen. */
    private const val FOCUS_SAFE_SDK = 33

    data class Check(
        /** Every problem found, blockers first. */
        val problems: List<Problem>,
        /** The problems that stop a task from starting. */
        val blockers: List<Problem>,
    ) {
        val canStartTask: Boolean get() = blockers.isEmpty()
    }

    fun check(status: SystemStatus, mainProviderReady: Boolean): Check {
        val blockers = buildList {
            if (!mainProviderReady) add(Problem.NoModel)
            if (status.userLocked) add(Problem.UserLocked)
        }
        val warnings = buildList {
            if (status.accessibility != AccessibilityState.On) add(Problem.Accessibility(status.accessibility))
            if (status.sdkInt < 31) {
                add(Problem.SystemTooOld)
            } else {
                if (status.builtinShell is BuiltinShellStatus.Failed) add(Problem.PhoneHelper(status.builtinShell))
                if (status.sdkInt < FOCUS_SAFE_SDK) add(Problem.FocusMayLeak)
            }
            if (!status.notificationsAllowed) add(Problem.NotificationsOff)
            else if (status.attentionLowered || status.resultLowered) add(Problem.ChannelLowered)
        }
        return Check(blockers + warnings, blockers)
    }
}
