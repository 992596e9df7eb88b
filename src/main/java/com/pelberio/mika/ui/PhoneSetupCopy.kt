/*
 * The words of the phone setup guide and of the phone-helper and root rows in settings: fixed
 * lines, the copy of each setup step, failure titles and bodies, fix labels and the status texts
 * derived from the built-in shell's state.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.RootGrant
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.components.ValueTone

object PhoneSetupCopy {
    /** One step's texts: [action] is the label of its button, null when the step has none. */
    data class StepCopy(
        val title: String,
        val brief: String,
        val body: String,
        val done: String,
        val action: String?,
    )

    /** A failure's headline and explanation. */
    data class FailureCopy(val title: String, val body: String)

    const val BAR_TITLE = "Phone setup"
    const val INTRO = "Mika controls this phone through a small built-in helper. Turn on the switches " +
        "below once; the helper then starts by itself."
    const val SUCCESS_LINE = "The phone helper is running. Mika can now operate this phone."
    const val REVISIT_NOTE = "Tap a finished step to check it again."
    const val SKIP_NOTE = "You can leave now and finish setup later from Settings."
    const val START_USING = "Start using Mika"
    const val SUCCESS_DONE = "Done"
    const val LATER = "Later"
    const val DIAGNOSTICS = "Diagnostics"
    const val UNAVAILABLE_TITLE = "Not available on this phone"
    const val UNAVAILABLE_BODY = "The built-in helper needs Android 12 or newer. Mika still works " +
        "for chat and everything that does not operate the phone."

    const val USB_TITLE = "USB start command"
    const val USB_COPY = "Copy command"
    const val USB_COPIED = "Command copied"
    const val USB_ASK = "Start the helper over USB instead"

    /** The USB card's title and body for how the helper has to be restarted. */
    fun usbCard(restart: HelperRestart): Pair<String, String> = when (restart) {
        HelperRestart.UsbCommand -> "Start the helper again over USB" to
            "The helper was started from a computer and has stopped. Connect the phone by USB and run this command again."
        else -> "Start the helper over USB" to
            "Wireless pairing is not working here. Connect the phone to a computer by USB and run this command once."
    }

    const val ACCESSIBILITY_SKIPPED = "Skipped"
    const val ACCESSIBILITY_SKIP = "Skip for now"
    const val APP_INFO = "Open app info"
    const val TURNED_ON_NEXT = "It's on, next"
    const val REVISIT_BACK = "Back to setup"

    fun step(step: SetupStep): StepCopy = when (step) {
        SetupStep.DeveloperOptions -> StepCopy(
            title = "Developer options",
            brief = "Unlocks the switches the helper needs.",
            body = "In About phone, tap Build number seven times until the phone says you are a developer.",
            done = "On",
            action = "Open About phone",
        )
        SetupStep.UsbDebugging -> StepCopy(
            title = "USB debugging",
            brief = "Lets the helper run with shell rights.",
            body = "In Developer options, turn on USB debugging.",
            done = "On",
            action = "Open USB debugging",
        )
        SetupStep.Accessibility -> StepCopy(
            title = "Accessibility",
            brief = "Lets Mika read and tap the screen.",
            body = "Turn on Mika under Accessibility. The helper can also do this for you once it runs.",
            done = "On",
            action = "Open Accessibility",
        )
        SetupStep.WirelessDebugging -> StepCopy(
            title = "Wireless debugging",
            brief = "The helper connects to the phone over it.",
            body = "Connect to Wi-Fi, then turn on Wireless debugging in Developer options.",
            done = "On",
            action = "Open Developer options",
        )
        SetupStep.PairingCode -> StepCopy(
            title = "Pairing code",
            brief = "Pairs Mika with this phone once.",
            body = "In Wireless debugging, tap Pair device with pairing code, then enter the code in Mika's notification.",
            done = "Paired",
            action = "Open Wireless debugging",
        )
        SetupStep.Connect -> StepCopy(
            title = "Start the helper",
            brief = "Mika starts the helper by itself.",
            body = "Mika connects and starts the helper. This takes a few seconds.",
            done = "Running",
            action = null,
        )
    }

    /** The lines of the pairing-notification guide, one per numbered row. */
    val NOTIFY_GUIDE: List<String> = listOf(
        "Keep Wireless debugging open on the pairing code screen.",
        "Pull down the notification from Mika.",
        "Type the six-digit code into the notification's reply box.",
    )

    const val NEED_NOTIFICATIONS = "Mika needs notifications to take the pairing code."
    const val ALLOW_NOTIFICATIONS = "Allow notifications"
    const val PAIRING_CHANNEL_OFF = "The pairing notification channel is turned off."
    const val OPEN_PAIRING_CHANNEL = "Turn on pairing notifications"
    const val PAIRING_LOWERED = "The pairing notification is set to stay silent, so it will not pop up over Settings."
    const val OPEN_HEADS_UP = "Allow pop-up"
    const val HEADS_UP_LOWERED = "Mika's notifications are set not to pop up."
    const val PORT_FOUND = "Pairing port found."
    const val AUTO_READ_HINT = "Mika is listening for the pairing code."
    const val AUTO_READ_FALLBACK = "If nothing happens, type the code into Mika's notification."

    const val MANUAL_TOGGLE = "Enter the code here instead"
    const val MANUAL_HINT = "The code and port are shown under Pair device with pairing code."
    const val SUBMIT = "Pair"
    const val CODE_INVALID = "The pairing code has six digits."
    const val PORT_INVALID = "Enter a port between 1 and 65535."
    const val CONNECT_PORT_HINT = "The port shown under IP address & port in Wireless debugging."
    const val CONNECT_PORT_SUBMIT = "Connect"
    const val SCANNING_PORTS = "Looking for the debugging port…"
    const val WORKING = "Starting the helper…"

    fun failure(reason: BuiltinShellFailure): FailureCopy = when (reason) {
        BuiltinShellFailure.WrongCode -> FailureCopy("Wrong pairing code", "The code did not match. Get a new code and try again.")
        BuiltinShellFailure.PairingWindowClosed -> FailureCopy("Pairing window closed", "The pairing dialog closed before the code arrived. Open it again for a new code.")
        BuiltinShellFailure.NoWifi -> FailureCopy("No Wi-Fi", "Wireless debugging only works while the phone is on Wi-Fi.")
        BuiltinShellFailure.WifiNotAllowed -> FailureCopy("Wireless debugging is off for this network", "Allow wireless debugging on the current Wi-Fi network.")
        BuiltinShellFailure.ConnectFailed -> FailureCopy("Could not connect", "Mika could not reach wireless debugging. Check that it is on, or enter its port.")
        BuiltinShellFailure.NotLocal -> FailureCopy("Connection refused", "The debugging port did not answer as this phone.")
        BuiltinShellFailure.AuthorizationRevoked -> FailureCopy("Pairing was removed", "The phone no longer trusts Mika. Pair again.")
        BuiltinShellFailure.KeyUnreadable -> FailureCopy("Pairing key lost", "Mika could not read its saved key. Pair again.")
        BuiltinShellFailure.HelperStartFailed -> FailureCopy("The helper did not start", "Try again. Restarting wireless debugging often helps.")
        BuiltinShellFailure.UsbHelperStopped -> FailureCopy("The USB helper stopped", "The helper started over USB has stopped, for example after a restart.")
        BuiltinShellFailure.RootDenied -> FailureCopy("Root was denied", "The root manager refused Mika. Allow it and try again.")
        BuiltinShellFailure.RootNoAnswer -> FailureCopy("Root did not answer", "The root manager did not reply in time.")
        BuiltinShellFailure.RootUnavailable -> FailureCopy("Root is not available", "Use wireless debugging instead.")
        BuiltinShellFailure.RootNoShellUid -> FailureCopy("Root could not switch to shell", "Use wireless debugging instead.")
        BuiltinShellFailure.Unknown -> FailureCopy("Something went wrong", "Try again.")
    }

    fun fixLabel(fix: BuiltinShellFix): String = when (fix) {
        BuiltinShellFix.Retry -> "Try again"
        BuiltinShellFix.RePair -> "Pair again"
        BuiltinShellFix.OpenWifi -> "Open Wi-Fi"
        BuiltinShellFix.OpenWirelessDebugging -> "Open Wireless debugging"
        BuiltinShellFix.RunUsbCommand -> "Copy USB command"
    }

    /** Why an earlier step looks wrong although later progress was recorded. */
    fun suspect(s: SetupView.Suspect): String =
        "${step(s.step).title} reads as off. It may have been turned off since pairing."

    fun goBackTo(step: SetupStep): String = "Go back to ${step(step).title}"

    fun successNote(restart: HelperRestart): String = when (restart) {
        HelperRestart.UsbCommand -> "After a restart, run the USB command again to bring the helper back."
        else -> "After a restart Mika reconnects by itself while Wi-Fi and wireless debugging are on."
    }

    const val ROW_TITLE = "Phone helper"
    const val RECONNECT = "Reconnect"
    const val REPAIR = "Pair again"
    const val REPAIR_SUBTITLE = "Go through pairing with a new code"
    const val UNPAIR = "Unpair"
    const val UNPAIR_SUBTITLE = "Forget the pairing and stop the helper"
    const val DEGRADED_LINE = "Phone control is off until the phone helper is set up."
    const val DEGRADED_ACTION = "Set up"

    /** The short status value and its tone for the helper's state. */
    fun statusValue(status: BuiltinShellStatus): Pair<String, ValueTone> = when (status) {
        BuiltinShellStatus.Running -> "Running" to ValueTone.Ok
        BuiltinShellStatus.Connecting -> "Connecting" to ValueTone.Plain
        BuiltinShellStatus.NotPaired -> "Not paired" to ValueTone.Warn
        is BuiltinShellStatus.Failed -> "Stopped" to ValueTone.Bad
    }

    /** A failed helper can be reconnected; the other states have nothing to retry. */
    fun canReconnect(status: BuiltinShellStatus): Boolean = status is BuiltinShellStatus.Failed

    fun statusLine(status: BuiltinShellStatus, usbDebugging: Boolean, rootStart: Boolean = false): String = when (status) {
        BuiltinShellStatus.Running -> if (rootStart) "Started through root" else "Started over wireless debugging"
        BuiltinShellStatus.Connecting -> "Connecting to the phone"
        BuiltinShellStatus.NotPaired -> if (usbDebugging) "Not paired yet" else "Needs USB debugging and pairing"
        is BuiltinShellStatus.Failed -> failure(status.reason).title
    }

    const val ROOT_GROUP = "Root"
    const val ROOT_STATUS_TITLE = "Root access"
    const val ROOT_AVAILABLE = "Available"
    const val ROOT_START = "Start the helper with root"
    const val ROOT_AUTO = "Automatic"
    const val ROOT_NOTE = "With root the helper starts without wireless debugging, also after a restart."
    const val ROOT_COMMANDS_GROUP = "Root commands"
    const val ROOT_COMMANDS = "Let Mika run root commands"
    const val ROOT_COMMANDS_NOTE = "Root commands can change anything on the phone. Mika asks before each one."
    const val ROOT_COMMANDS_WARN_TITLE = "Allow root commands?"
    const val ROOT_COMMANDS_WARN_BODY = "Commands run with root can damage the system or erase data."
    const val ROOT_COMMANDS_WARN_CONFIRM = "Allow"
    const val TEACH_BUSY_NO = "Cancel"

    private fun grantLine(grant: RootGrant): String = when (grant) {
        RootGrant.Unknown -> "Not asked yet"
        RootGrant.Pending -> "Waiting for the root manager"
        RootGrant.Granted -> "Granted"
        RootGrant.Denied -> "Denied by the root manager"
        RootGrant.NoAnswer -> "The root manager did not answer"
    }

    fun rootStatusLine(grant: RootGrant): String = grantLine(grant)

    fun rootStartLine(grant: RootGrant): String =
        if (grant == RootGrant.Granted) "The helper starts through root" else grantLine(grant)

    fun rootCommandsLine(commands: Boolean, grant: RootGrant): String = when {
        grant == RootGrant.Pending -> grantLine(grant)
        commands -> "On"
        else -> "Off"
    }

    fun rootEntryLine(rootCommands: Boolean): String =
        if (rootCommands) "Root commands on" else "Helper start and root commands"
}
