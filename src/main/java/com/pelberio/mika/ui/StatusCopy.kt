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
    val NOTIF_ATTENTION_WHEN: String get() = tr(R.string.status_notif_attention_when)
    val NOTIF_RESULT_WHEN: String get() = tr(R.string.status_notif_result_when)
    val NOTIF_PROGRESS_WHEN: String get() = tr(R.string.status_notif_progress_when)
    val NOTIF_APP_SUBTITLE_ON: String get() = tr(R.string.status_notif_app_subtitle_on)
    val NOTIF_APP_SUBTITLE_OFF: String get() = tr(R.string.status_notif_app_subtitle_off)
    val HEADS_UP_ACTION: String get() = tr(R.string.status_heads_up_action)

    fun banner(problem: Problem): Banner = when (problem) {
        Problem.NoModel -> Banner(tr(R.string.status_no_model_title), tr(R.string.status_no_model_detail), tr(R.string.status_no_model_link))
        Problem.UserLocked -> Banner(tr(R.string.status_user_locked_title), tr(R.string.status_user_locked_detail), tr(R.string.status_link_details))
        is Problem.Accessibility -> Banner(
            tr(R.string.status_accessibility_title),
            if (problem.state == AccessibilityState.EnabledNotRunning) {
                tr(R.string.status_accessibility_not_running)
            } else {
                tr(R.string.status_accessibility_needed)
            },
            tr(R.string.status_accessibility_link),
        )
        is Problem.PhoneHelper -> Banner(
            tr(R.string.status_helper_title),
            if (problem.status == BuiltinShellStatus.NotPaired) tr(R.string.status_helper_pair) else tr(R.string.status_helper_reconnect),
            tr(R.string.status_helper_link),
        )
        Problem.NotificationsOff -> Banner(tr(R.string.status_notifications_off_title), tr(R.string.status_notifications_off_detail), tr(R.string.status_notifications_off_link))
        Problem.ChannelLowered -> Banner(tr(R.string.status_channel_lowered_title), tr(R.string.status_channel_lowered_detail), tr(R.string.status_channel_lowered_link))
        Problem.SystemTooOld -> Banner(tr(R.string.status_too_old_title), tr(R.string.status_too_old_detail), tr(R.string.status_link_details))
        Problem.FocusMayLeak -> Banner(tr(R.string.status_focus_title), tr(R.string.status_focus_detail), tr(R.string.status_link_details))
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
            tr(R.string.status_explain_locked_title),
            tr(R.string.status_explain_locked_body),
        )
        Problem.ChannelLowered -> Explanation(
            tr(R.string.status_explain_lowered_title),
            tr(R.string.status_explain_lowered_body),
            tr(R.string.status_explain_lowered_action),
            Fix.OpenAttentionChannel,
            secondaryAction = tr(R.string.status_explain_lowered_secondary) to Fix.OpenResultChannel,
        )
        Problem.SystemTooOld -> Explanation(
            tr(R.string.status_explain_too_old_title, androidRelease),
            tr(R.string.status_explain_too_old_body),
        )
        Problem.FocusMayLeak -> Explanation(
            tr(R.string.status_focus_title),
            tr(R.string.status_explain_focus_body, androidRelease),
            tr(R.string.status_explain_focus_action),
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
        AccessibilityState.EnabledNotRunning -> tr(R.string.status_accessibility_value_not_running) to ValueTone.Warn
        AccessibilityState.Off -> tr(R.string.status_off) to ValueTone.Bad
    }

    /** Why a task cannot use the phone: the service is switched on but not running, or off. */
    fun accessibilityUnavailable(enabled: Boolean): String =
        if (enabled) {
            tr(R.string.status_a11y_unavailable_enabled)
        } else {
            tr(R.string.status_a11y_unavailable_off)
        }

    fun progress(p: RunProgress): String? = when (p) {
        is RunProgress.Batch -> tr(R.string.status_progress_batch, p.steps)
        is RunProgress.Task -> p.display.takeIf { it.isNotBlank() }
        is RunProgress.Replay -> tr(R.string.status_progress_replay, p.step, p.total)
        is RunProgress.WaitingForApp -> tr(R.string.status_progress_waiting, p.app)
    }

    /** The item, amount and address of a payment, one per line; null when none is known. */
    fun paymentLines(item: String?, amount: String?, address: String?): String? =
        listOfNotNull(
            item?.let { tr(R.string.payment_item, it) },
            amount?.let { tr(R.string.payment_amount, it) },
            address?.let { tr(R.string.payment_address, it) },
        ).takeIf { it.isNotEmpty() }?.joinToString("\n")
}
