/*
 * The text the app shows about its own readiness: the settings banner and explanation for each
 * Problem, the direct fix a problem may have, the notification page's channel copy and summary,
 * the accessibility value, a running task's progress line and a payment takeover's detail lines.
 * Localized text goes through tr so it can be read outside composition.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.RunProgress
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.ui.components.ValueTone

object StatusCopy {
    /** A settings banner: what is wrong, one line of detail and the link text of its button. */
    data class Banner(val title: String, val detail: String, val link: String)

    /**
     * The dialog behind a banner. [action] labels the button that runs [fix]; [secondaryAction]
     * is an extra button with its own fix.
     */
    data class Explanation(
        val title: String,
        val body: String,
        val action: String? = null,
        val fix: Fix? = null,
        val secondaryAction: Pair<String, Fix>? = null,
    )

    val NOTIFICATIONS: String get() = tr(R.string.settings_notif_master)
    val ATTENTION_CHANNEL: String get() = tr(R.string.channel_attention)
    val RESULT_CHANNEL: String get() = tr(R.string.channel_result)
    val PROGRESS_CHANNEL: String get() = tr(R.string.channel_progress)
    const val NOTIF_ATTENTION_WHEN = "When a task needs you to confirm or answer"
    const val NOTIF_RESULT_WHEN = "When a task finishes or fails"
    const val NOTIF_PROGRESS_WHEN = "While a task runs"
    const val NOTIF_APP_SUBTITLE_ON = "Mika may post notifications"
    const val NOTIF_APP_SUBTITLE_OFF = "Notifications are off, so questions and results go unseen"
    const val HEADS_UP_ACTION = "Turn on"

    fun banner(problem: Problem): Banner = when (problem) {
        Problem.NoModel -> Banner("No model yet", "Add a model so Mika can run tasks.", "Add model")
        Problem.UserLocked -> Banner("Phone not unlocked yet", "Unlock the phone once so Mika can read its files.", "Details")
        is Problem.Accessibility -> Banner(
            "Accessibility service is off",
            if (problem.state == AccessibilityState.EnabledNotRunning) {
                "It is switched on but not running. Turn it off and on again."
            } else {
                "Mika needs it to see and tap the screen."
            },
            "Turn on",
        )
        is Problem.PhoneHelper -> Banner(
            "Phone helper not running",
            if (problem.status == BuiltinShellStatus.NotPaired) "Pair the helper to let Mika work in the background." else "Reconnect the helper to keep tasks off your screen.",
            "Set up",
        )
        Problem.NotificationsOff -> Banner("Notifications are off", "Mika can't ask you questions or tell you results.", "Allow")
        Problem.ChannelLowered -> Banner("Alerts are muted", "Questions and results won't pop up on screen.", "Fix")
        Problem.SystemTooOld -> Banner("Android too old", "Phone control needs Android 12 or later.", "Details")
        Problem.FocusMayLeak -> Banner("Focus may leave the task", "On this Android version typing can jump to the main screen.", "Details")
    }

    /** The fix a problem's banner button runs at once, without an explanation first. */
    fun directFix(problem: Problem): Fix? = when (problem) {
        Problem.NoModel -> Fix.AddModel
        is Problem.Accessibility -> Fix.OpenAccessibility
        is Problem.PhoneHelper -> Fix.OpenPhoneSetup
        Problem.NotificationsOff -> Fix.AllowNotifications
        else -> null
    }

    fun explain(problem: Problem, androidRelease: String): Explanation = when (problem) {
        Problem.UserLocked -> Explanation(
            "Unlock your phone",
            "Since the phone restarted it has not been unlocked, so Mika's settings and files are still encrypted. Unlock it once and Mika can start.",
        )
        Problem.ChannelLowered -> Explanation(
            "Let alerts pop up",
            "The attention or result channel was lowered. Set it to pop up on screen so you see when a task needs you.",
            "Open channel",
            Fix.OpenAttentionChannel,
            secondaryAction = "Result channel" to Fix.OpenResultChannel,
        )
        Problem.SystemTooOld -> Explanation(
            "Android $androidRelease is too old",
            "Mika runs tasks on a second display and talks to its phone helper, which need Android 12 or later. Chat and other features still work.",
        )
        Problem.FocusMayLeak -> Explanation(
            "Focus may leave the task",
            "On Android $androidRelease, typing into the task window can move input focus to your main screen. Avoid typing while a task runs.",
            "Developer options",
            Fix.OpenDeveloperOptions,
        )
        else -> {
            val b = banner(problem)
            Explanation(b.title, b.detail, b.link, directFix(problem))
        }
    }

    fun notificationSummary(summary: NotificationOverview.Summary): Pair<String, ValueTone> = when (summary) {
        NotificationOverview.Summary.AllOn -> tr(R.string.status_on) to ValueTone.Plain
        NotificationOverview.Summary.AppBlocked -> tr(R.string.status_off) to ValueTone.Bad
        NotificationOverview.Summary.ChannelsLowered -> tr(R.string.pill_needs_attention) to ValueTone.Warn
    }

    fun accessibilityValue(state: AccessibilityState): Pair<String, ValueTone> = when (state) {
        AccessibilityState.On -> tr(R.string.status_on) to ValueTone.Ok
        AccessibilityState.EnabledNotRunning -> "Not running" to ValueTone.Warn
        AccessibilityState.Off -> tr(R.string.status_off) to ValueTone.Bad
    }

    /** Why a task cannot use the phone: the service is switched on but not running, or off. */
    fun accessibilityUnavailable(enabled: Boolean): String =
        if (enabled) {
            "The accessibility service is switched on but not running. Turn it off and on again in system settings."
        } else {
            "The accessibility service is off. Turn it on in system settings so Mika can use the phone."
        }

    fun progress(p: RunProgress): String? = when (p) {
        is RunProgress.Batch -> "Working through ${p.steps} steps"
        is RunProgress.Task -> p.display.takeIf { it.isNotBlank() }
        is RunProgress.Replay -> "Replaying step ${p.step} of ${p.total}"
        is RunProgress.WaitingForApp -> "Waiting for ${p.app}"
    }

    /** The item, amount and address of a payment, one per line; null when none is known. */
    fun paymentLines(item: String?, amount: String?, address: String?): String? =
        listOfNotNull(
            item?.let { tr(R.string.payment_item, it) },
            amount?.let { tr(R.string.payment_amount, it) },
            address?.let { tr(R.string.payment_address, it) },
        ).takeIf { it.isNotEmpty() }?.joinToString("\n")
}
