/*
 * The words of the phone setup guide and of the phone-helper and root rows in settings: fixed
 * lines, the copy of each setup step, failure titles and bodies, fix labels and the status texts
 * derived from the built-in shell's state.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.RootGrant
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ValueTone

/**
 * PhoneSetupCopy holds no state of its own. Every value below is a getter or a function that calls
 * tr each time it is read, so the text is looked up again on every use and nothing is cached
 * between reads. Callers may read these as often as they like and will get whatever tr returns at
 * that moment.
 */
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

    /**
     * These fixed lines of the setup guide each have a custom getter and no backing field. So
     * BAR_TITLE, INTRO and the rest run tr afresh on each access, unlike a val initialised once
     * when the object is first touched.
     */
    val BAR_TITLE: String get() = tr(R.string.phone_setup_bar_title)
    val INTRO: String get() = tr(R.string.phone_setup_intro)
    val SUCCESS_LINE: String get() = tr(R.string.phone_setup_success_line)
    val REVISIT_NOTE: String get() = tr(R.string.phone_setup_revisit_note)
    val SKIP_NOTE: String get() = tr(R.string.phone_setup_skip_note)
    val START_USING: String get() = tr(R.string.phone_setup_start_using)
    /**
     * SUCCESS_DONE reuses the shared done string rather than a setup-specific one, so changing
     * that shared resource also changes this button.
     */
    val SUCCESS_DONE: String get() = tr(R.string.done)
    val LATER: String get() = tr(R.string.phone_setup_later)
    val DIAGNOSTICS: String get() = tr(R.string.phone_setup_diagnostics)
    val UNAVAILABLE_TITLE: String get() = tr(R.string.phone_setup_unavailable_title)
    val UNAVAILABLE_BODY: String get() = tr(R.string.phone_setup_unavailable_body)

    /**
     * The USB group: the title, the copy button's label, the note shown after copying and the ask
     * line. The card's title and body come from usbCard below.
     */
    val USB_TITLE: String get() = tr(R.string.phone_setup_usb_title)
    val USB_COPY: String get() = tr(R.string.phone_setup_usb_copy)
    val USB_COPIED: String get() = tr(R.string.phone_setup_usb_copied)
    val USB_ASK: String get() = tr(R.string.phone_setup_usb_ask)

    /** The USB card's title and body for how the helper has to be restarted. */
    fun usbCard(restart: HelperRestart): Pair<String, String> = when (restart) {
        /**
         * Only HelperRestart.UsbCommand gets the "again" pair. Every other restart value,
         * including any added later, falls to the else branch and gets the plain card. For
         * example, usbCard(HelperRestart.UsbCommand) returns the again title and again body, while
         * any other value returns the ordinary title and body.
         */
        HelperRestart.UsbCommand -> tr(R.string.phone_setup_usb_card_again_title) to
            tr(R.string.phone_setup_usb_card_again_body)
        else -> tr(R.string.phone_setup_usb_card_title) to
            tr(R.string.phone_setup_usb_card_body)
    }

    /**
     * These texts serve the accessibility step and the revisit flow. Like the rest, they are plain
     * tr lookups with no logic.
     */
    val ACCESSIBILITY_SKIPPED: String get() = tr(R.string.phone_setup_accessibility_skipped)
    val ACCESSIBILITY_SKIP: String get() = tr(R.string.phone_setup_accessibility_skip)
    val APP_INFO: String get() = tr(R.string.phone_setup_app_info)
    val TURNED_ON_NEXT: String get() = tr(R.string.phone_setup_turned_on_next)
    val REVISIT_BACK: String get() = tr(R.string.phone_setup_revisit_back)

    /**
     * step has no else branch, so the compiler accepts it only because every SetupStep value is
     * matched here. Adding a new step breaks the build until a StepCopy is written for it. suspect
     * and goBackTo both read the title from this function, so a title change here also shows up in
     * those two sentences.
     */
    fun step(step: SetupStep): StepCopy = when (step) {
        // DeveloperOptions, UsbDebugging, Accessibility and WirelessDebugging all use the generic
        // state_on string as their done text. Only PairingCode and Connect have done texts of
        // their own.
        SetupStep.DeveloperOptions -> StepCopy(
            title = tr(R.string.phone_setup_step_developer_title),
            brief = tr(R.string.phone_setup_step_developer_brief),
            body = tr(R.string.phone_setup_step_developer_body),
            done = tr(R.string.state_on),
            action = tr(R.string.phone_setup_step_developer_action),
        )
        SetupStep.UsbDebugging -> StepCopy(
            title = tr(R.string.phone_setup_step_usb_title),
            brief = tr(R.string.phone_setup_step_usb_brief),
            body = tr(R.string.phone_setup_step_usb_body),
            done = tr(R.string.state_on),
            action = tr(R.string.phone_setup_step_usb_action),
        )
        SetupStep.Accessibility -> StepCopy(
            title = tr(R.string.phone_setup_step_accessibility_title),
            brief = tr(R.string.phone_setup_step_accessibility_brief),
            body = tr(R.string.phone_setup_step_accessibility_body),
            done = tr(R.string.state_on),
            action = tr(R.string.phone_setup_step_accessibility_action),
        )
        SetupStep.WirelessDebugging -> StepCopy(
            title = tr(R.string.phone_setup_step_wireless_title),
            brief = tr(R.string.phone_setup_step_wireless_brief),
            body = tr(R.string.phone_setup_step_wireless_body),
            done = tr(R.string.state_on),
            action = tr(R.string.phone_setup_step_wireless_action),
        )
        // PairingCode takes its done text from its own resource, not from state_on like the four
        // steps above.
        SetupStep.PairingCode -> StepCopy(
            title = tr(R.string.phone_setup_step_pairing_title),
            brief = tr(R.string.phone_setup_step_pairing_brief),
            body = tr(R.string.phone_setup_step_pairing_body),
            done = tr(R.string.phone_setup_step_pairing_done),
            action = tr(R.string.phone_setup_step_pairing_action),
        )
        // Connect is the only step whose action is null, so callers that show a button must handle
        // a step without one.
        SetupStep.Connect -> StepCopy(
            title = tr(R.string.phone_setup_step_connect_title),
            brief = tr(R.string.phone_setup_step_connect_brief),
            body = tr(R.string.phone_setup_step_connect_body),
            done = tr(R.string.phone_setup_step_connect_done),
            action = null,
        )
    }

    /** The lines of the pairing-notification guide, one per numbered row. */
    val NOTIFY_GUIDE: List<String>
        get() = listOf(
            tr(R.string.phone_setup_notify_guide_1),
            tr(R.string.phone_setup_notify_guide_2),
            tr(R.string.phone_setup_notify_guide_3),
        )

    /**
     * These lines cover the notification permission, the pairing channel and heads-up settings,
     * and the reading of the pairing code and port. Each is a direct tr lookup.
     */
    val NEED_NOTIFICATIONS: String get() = tr(R.string.phone_setup_need_notifications)
    val ALLOW_NOTIFICATIONS: String get() = tr(R.string.phone_setup_allow_notifications)
    val PAIRING_CHANNEL_OFF: String get() = tr(R.string.phone_setup_pairing_channel_off)
    val OPEN_PAIRING_CHANNEL: String get() = tr(R.string.phone_setup_open_pairing_channel)
    val PAIRING_LOWERED: String get() = tr(R.string.phone_setup_pairing_lowered)
    val OPEN_HEADS_UP: String get() = tr(R.string.phone_setup_open_heads_up)
    val HEADS_UP_LOWERED: String get() = tr(R.string.phone_setup_heads_up_lowered)
    val PORT_FOUND: String get() = tr(R.string.phone_setup_port_found)
    val AUTO_READ_HINT: String get() = tr(R.string.phone_setup_auto_read_hint)
    val AUTO_READ_FALLBACK: String get() = tr(R.string.phone_setup_auto_read_fallback)

    /**
     * This group holds the manual entry fallback: the toggle, hint and submit labels, the
     * invalid-code and invalid-port messages, the connect-port prompt, and the in-progress texts.
     */
    val MANUAL_TOGGLE: String get() = tr(R.string.phone_setup_manual_toggle)
    val MANUAL_HINT: String get() = tr(R.string.phone_setup_manual_hint)
    val SUBMIT: String get() = tr(R.string.phone_setup_submit)
    val CODE_INVALID: String get() = tr(R.string.phone_setup_code_invalid)
    val PORT_INVALID: String get() = tr(R.string.phone_setup_port_invalid)
    val CONNECT_PORT_HINT: String get() = tr(R.string.phone_setup_connect_port_hint)
    val CONNECT_PORT_SUBMIT: String get() = tr(R.string.phone_setup_connect_port_submit)
    val SCANNING_PORTS: String get() = tr(R.string.phone_setup_scanning_ports)
    val WORKING: String get() = tr(R.string.phone_setup_working)

    /**
     * failure matches every BuiltinShellFailure with no else branch, so a new failure kind must
     * get a title and body here before the code compiles. statusLine reuses the title from this
     * function for a failed helper.
     */
    fun failure(reason: BuiltinShellFailure): FailureCopy = when (reason) {
        BuiltinShellFailure.WrongCode -> FailureCopy(tr(R.string.phone_setup_fail_wrong_code_title), tr(R.string.phone_setup_fail_wrong_code_body))
        BuiltinShellFailure.PairingWindowClosed -> FailureCopy(tr(R.string.phone_setup_fail_window_closed_title), tr(R.string.phone_setup_fail_window_closed_body))
        BuiltinShellFailure.NoWifi -> FailureCopy(tr(R.string.phone_setup_fail_no_wifi_title), tr(R.string.phone_setup_fail_no_wifi_body))
        BuiltinShellFailure.WifiNotAllowed -> FailureCopy(tr(R.string.phone_setup_fail_wifi_not_allowed_title), tr(R.string.phone_setup_fail_wifi_not_allowed_body))
        BuiltinShellFailure.ConnectFailed -> FailureCopy(tr(R.string.phone_setup_fail_connect_title), tr(R.string.phone_setup_fail_connect_body))
        BuiltinShellFailure.NotLocal -> FailureCopy(tr(R.string.phone_setup_fail_not_local_title), tr(R.string.phone_setup_fail_not_local_body))
        BuiltinShellFailure.AuthorizationRevoked -> FailureCopy(tr(R.string.phone_setup_fail_revoked_title), tr(R.string.phone_setup_fail_revoked_body))
        BuiltinShellFailure.KeyUnreadable -> FailureCopy(tr(R.string.phone_setup_fail_key_title), tr(R.string.phone_setup_fail_key_body))
        BuiltinShellFailure.HelperStartFailed -> FailureCopy(tr(R.string.phone_setup_fail_helper_start_title), tr(R.string.phone_setup_fail_helper_start_body))
        BuiltinShellFailure.UsbHelperStopped -> FailureCopy(tr(R.string.phone_setup_fail_usb_stopped_title), tr(R.string.phone_setup_fail_usb_stopped_body))
        BuiltinShellFailure.RootDenied -> FailureCopy(tr(R.string.phone_setup_fail_root_denied_title), tr(R.string.phone_setup_fail_root_denied_body))
        BuiltinShellFailure.RootNoAnswer -> FailureCopy(tr(R.string.phone_setup_fail_root_no_answer_title), tr(R.string.phone_setup_fail_root_no_answer_body))
        // RootUnavailable and RootNoShellUid have different titles but share the body
        // phone_setup_fail_use_wireless. Both therefore show the same explanation, and editing
        // that one string changes both.
        BuiltinShellFailure.RootUnavailable -> FailureCopy(tr(R.string.phone_setup_fail_root_unavailable_title), tr(R.string.phone_setup_fail_use_wireless))
        BuiltinShellFailure.RootNoShellUid -> FailureCopy(tr(R.string.phone_setup_fail_root_no_shell_title), tr(R.string.phone_setup_fail_use_wireless))
        BuiltinShellFailure.Unknown -> FailureCopy(tr(R.string.phone_setup_fail_unknown_title), tr(R.string.phone_setup_fail_unknown_body))
    }

    /**
     * fixLabel is exhaustive over BuiltinShellFix with no else branch, so every fix kind always
     * has a button label.
     */
    fun fixLabel(fix: BuiltinShellFix): String = when (fix) {
        BuiltinShellFix.Retry -> tr(R.string.phone_setup_fix_retry)
        BuiltinShellFix.RePair -> tr(R.string.phone_setup_fix_repair)
        BuiltinShellFix.OpenWifi -> tr(R.string.phone_setup_fix_open_wifi)
        BuiltinShellFix.OpenWirelessDebugging -> tr(R.string.phone_setup_fix_open_wireless)
        BuiltinShellFix.RunUsbCommand -> tr(R.string.phone_setup_fix_usb_command)
    }

    /** Why an earlier step looks wrong although later progress was recorded. */
    fun suspect(s: SetupView.Suspect): String =
        tr(R.string.phone_setup_suspect, step(s.step).title)

    /**
     * goBackTo, like suspect, puts the chosen step's title from step() into a formatted resource.
     * Both sentences therefore always name a step exactly as its own card does.
     */
    fun goBackTo(step: SetupStep): String = tr(R.string.phone_setup_go_back_to, step(step).title)

    /**
     * successNote uses the same split as usbCard: UsbCommand gets the USB note, and every other
     * restart value gets the general note.
     */
    fun successNote(restart: HelperRestart): String = when (restart) {
        HelperRestart.UsbCommand -> tr(R.string.phone_setup_success_note_usb)
        else -> tr(R.string.phone_setup_success_note)
    }

    val ROW_TITLE: String get() = tr(R.string.phone_helper_row_title)
    val RECONNECT: String get() = tr(R.string.phone_helper_reconnect)
    val REPAIR: String get() = tr(R.string.phone_helper_repair)
    val REPAIR_SUBTITLE: String get() = tr(R.string.phone_helper_repair_subtitle)
    val UNPAIR: String get() = tr(R.string.phone_helper_unpair)
    val UNPAIR_SUBTITLE: String get() = tr(R.string.phone_helper_unpair_subtitle)
    val DEGRADED_LINE: String get() = tr(R.string.phone_helper_degraded_line)
    val DEGRADED_ACTION: String get() = tr(R.string.phone_helper_degraded_action)

    /** The short status value and its tone for the helper's state. */
    fun statusValue(status: BuiltinShellStatus): Pair<String, ValueTone> = when (status) {
        // A helper that is still connecting gets the neutral Plain tone. A missing pairing gets
        // Warn, and any Failed status gets Bad, whatever its reason.
        BuiltinShellStatus.Running -> tr(R.string.phone_helper_status_running) to ValueTone.Ok
        BuiltinShellStatus.Connecting -> tr(R.string.phone_helper_status_connecting) to ValueTone.Plain
        BuiltinShellStatus.NotPaired -> tr(R.string.phone_helper_status_not_paired) to ValueTone.Warn
        is BuiltinShellStatus.Failed -> tr(R.string.phone_helper_status_stopped) to ValueTone.Bad
    }

    /** A failed helper can be reconnected; the other states have nothing to retry. */
    fun canReconnect(status: BuiltinShellStatus): Boolean = status is BuiltinShellStatus.Failed

    /**
     * rootStart defaults to false, so callers that leave it out always get the wireless line for a
     * running helper. usbDebugging only matters in the NotPaired branch. For example,
     * statusLine(NotPaired, usbDebugging = false) returns the needs-USB line, while
     * statusLine(Running, usbDebugging = false, rootStart = true) returns the root line.
     */
    fun statusLine(status: BuiltinShellStatus, usbDebugging: Boolean, rootStart: Boolean = false): String = when (status) {
        BuiltinShellStatus.Running -> if (rootStart) tr(R.string.phone_helper_line_root) else tr(R.string.phone_helper_line_wireless)
        BuiltinShellStatus.Connecting -> tr(R.string.phone_helper_line_connecting)
        // The Failed branch below returns failure(status.reason).title, so the settings row's line
        // matches the headline of that failure's screen.
        BuiltinShellStatus.NotPaired -> if (usbDebugging) tr(R.string.phone_helper_line_not_paired) else tr(R.string.phone_helper_line_needs_usb)
        is BuiltinShellStatus.Failed -> failure(status.reason).title
    }

    val ROOT_GROUP: String get() = tr(R.string.phone_root_group)
    val ROOT_STATUS_TITLE: String get() = tr(R.string.phone_root_status_title)
    val ROOT_AVAILABLE: String get() = tr(R.string.phone_root_available)
    val ROOT_START: String get() = tr(R.string.phone_root_start)
    val ROOT_AUTO: String get() = tr(R.string.phone_root_auto)
    val ROOT_NOTE: String get() = tr(R.string.phone_root_note)
    val ROOT_COMMANDS_GROUP: String get() = tr(R.string.phone_root_commands_group)
    val ROOT_COMMANDS: String get() = tr(R.string.phone_root_commands)
    val ROOT_COMMANDS_NOTE: String get() = tr(R.string.phone_root_commands_note)
    val ROOT_COMMANDS_WARN_TITLE: String get() = tr(R.string.phone_root_commands_warn_title)
    val ROOT_COMMANDS_WARN_BODY: String get() = tr(R.string.phone_root_commands_warn_body)
    val ROOT_COMMANDS_WARN_CONFIRM: String get() = tr(R.string.phone_root_commands_warn_confirm)
    /**
     * TEACH_BUSY_NO reuses the shared cancel string.
     */
    val TEACH_BUSY_NO: String get() = tr(R.string.cancel)

    /**
     * grantLine is the one mapping from RootGrant to text. The three public root lines below build
     * on it, so each grant state reads the same in every place that falls back to it.
     */
    private fun grantLine(grant: RootGrant): String = when (grant) {
        RootGrant.Unknown -> tr(R.string.phone_root_grant_unknown)
        RootGrant.Pending -> tr(R.string.phone_root_grant_pending)
        RootGrant.Granted -> tr(R.string.phone_root_grant_granted)
        RootGrant.Denied -> tr(R.string.phone_root_grant_denied)
        RootGrant.NoAnswer -> tr(R.string.phone_root_grant_no_answer)
    }

    /**
     * rootStatusLine shows the grant text unchanged for every state.
     */
    fun rootStatusLine(grant: RootGrant): String = grantLine(grant)

    /**
     * rootStartLine swaps in its own text only for Granted. Unknown, Pending, Denied and NoAnswer
     * fall through to grantLine.
     */
    fun rootStartLine(grant: RootGrant): String =
        if (grant == RootGrant.Granted) tr(R.string.phone_root_start_line_granted) else grantLine(grant)

    /**
     * A pending grant wins over the commands flag. For example, commands = true with
     * RootGrant.Pending shows the pending text, not "on". With any other grant, including Denied,
     * only the commands flag decides between the on and off texts.
     */
    fun rootCommandsLine(commands: Boolean, grant: RootGrant): String = when {
        // This branch is tested first because a when without a subject takes the first true
        // condition.
        grant == RootGrant.Pending -> grantLine(grant)
        commands -> tr(R.string.state_on)
        else -> tr(R.string.state_off)
    }

    /**
     * rootEntryLine looks only at the flag and ignores the grant state.
     */
    fun rootEntryLine(rootCommands: Boolean): String =
        if (rootCommands) tr(R.string.phone_root_entry_on) else tr(R.string.phone_root_entry_off)
}
