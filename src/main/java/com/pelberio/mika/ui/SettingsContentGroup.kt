/*
 * Builds the settings list as a sequence of tappable rows, each showing a title, an optional
 * subtitle and a trailing value, status or switch. The constructor receives every click handler
 * and every displayed value up front, so the group has no state of its own and only reads what it
 * was given during composition. Which rows appear depends on two things: companionMode hides the
 * model, calls, WeChat, during-work and capsule rows, and the two nullable callbacks decide
 * whether the companion hub and personal-start rows exist at all. Row order in the list follows
 * statement order in invoke.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.companion.companionHubRowValue
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowStatus
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.wechat.WechatConnectionState

/**
 * Nullable callbacks act as feature switches: when onOpenCompanionHub or onPersonalStart is null,
 * that row is left out entirely rather than shown disabled.
 */
internal class SettingsContentGroup(
    private val companionMode: Boolean,
    private val onOpenModels: () -> Unit,
    private val onOpenCompanionHub: (() -> Unit)?,
    private val onOpenPhoneOps: () -> Unit,
    private val onOpenCalls: () -> Unit,
    private val onOpenWechat: () -> Unit,
    private val onOpenDuringWork: () -> Unit,
    private val onOpenCapsule: () -> Unit,
    private val onOpenLanguage: () -> Unit,
    private val onPersonalStart: ((Boolean) -> Unit)?,
    private val status: SystemStatus,
    private val onOpenNotifications: () -> Unit,
    private val mainModel: String?,
    private val hubPaired: Boolean,
    private val hubRelayState: RelayState,
    private val wechatState: WechatConnectionState,
    private val wechatBound: Boolean,
    private val capsuleMode: CapsuleMode,
    private val language: AppLanguage,
    private val personalStart: Boolean
) {

    /**
     * As an operator invoke, a caller can write group(scope) as if the group were a composable
     * function.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A one-element array holds the "still first" flag so that each takeFirst call sees the
        // change made by the call before it.
        val first = booleanArrayOf(true)

        // True only for the first row that is actually shown.
        fun takeFirst(): Boolean {
            val prev = first[0]
            first[0] = false
            return prev
        }

        // Only the first three candidate rows call takeFirst; the phone-ops row is always shown,
        // so no later row can ever be first. For example, with companionMode true and no hub
        // callback, the phone-ops row gets true; with companionMode false, the model row gets true
        // and the hub and phone-ops rows get false.
        if (!companionMode) {
            ListRow(
                icon = MikaIcons.Spark,
                title = stringResource(R.string.settings_model),
                subtitle = stringResource(R.string.settings_model_sub),
                isFirst = takeFirst(),
                onClick = onOpenModels,
                value = {
                    RowValue(mainModel ?: stringResource(R.string.settings_not_set))
                    RowChevron()
                }
            )
        }
        // Reading the property into a local lets the null check below narrow it to a non-null
        // function, which is then passed as onClick.
        val openCompanionHub = onOpenCompanionHub
        if (openCompanionHub != null) {
            // companionHubRowValue turns the pairing flag and relay state into a display text plus
            // a tone, which is passed on to RowValue.
            val (value, tone) = companionHubRowValue(hubPaired, hubRelayState)
            ListRow(
                icon = MikaIcons.Link,
                title = stringResource(R.string.companion_settings_hub),
                isFirst = takeFirst(),
                onClick = openCompanionHub,
                value = {
                    RowValue(value, tone)
                    RowChevron()
                }
            )
        }
        // The status text and the accent both come from status.accessibility, so "on" is always
        // the highlighted state.
        ListRow(
            icon = MikaIcons.Phone,
            title = stringResource(R.string.settings_phone_ops),
            isFirst = takeFirst(),
            onClick = onOpenPhoneOps,
            value = {
                RowStatus(
                    value = stringResource(if (status.accessibility == AccessibilityState.On) R.string.status_on else R.string.status_off),
                    accent = status.accessibility == AccessibilityState.On
                )
                RowChevron()
            }
        )
        if (!companionMode) {
            ListRow(
                icon = MikaIcons.Phone,
                title = stringResource(R.string.calls_title),
                subtitle = stringResource(R.string.calls_entry_sub),
                onClick = onOpenCalls,
                value = {
                    RowChevron()
                }
            )
            ListRow(
                icon = MikaIcons.Chats,
                title = stringResource(R.string.wechat_title),
                subtitle = stringResource(R.string.wechat_settings_sub),
                onClick = onOpenWechat,
                value = {
                    RowStatus(
                        value = wechatStateLabel(wechatState, wechatBound),
                        accent = wechatState == WechatConnectionState.Active
                    )
                }
            )
            ListRow(
                icon = MikaIcons.Moon,
                title = stringResource(R.string.settings_during_work),
                subtitle = stringResource(R.string.settings_during_work_sub),
                onClick = onOpenDuringWork,
                value = {
                    RowChevron()
                }
            )
            // Unlike the other rows, this one takes its title, subtitle and mode label from
            // CapsuleSettingsCopy instead of string resources.
            ListRow(
                icon = MikaIcons.Message,
                title = CapsuleSettingsCopy.TITLE,
                subtitle = CapsuleSettingsCopy.SUBTITLE,
                onClick = onOpenCapsule,
                value = {
                    RowValue(CapsuleSettingsCopy.label(capsuleMode))
                    RowChevron()
                }
            )
        }
        ListRow(
            icon = MikaIcons.Globe,
            title = stringResource(R.string.settings_language_appearance),
            onClick = onOpenLanguage,
            value = {
                RowValue(languageLabel(language))
                RowChevron()
            }
        )
        val personalCb = onPersonalStart
        if (personalCb != null) {
            val personalStartLabel = stringResource(R.string.settings_personal_start)
            // This row has no onClick, so only the switch responds to input and hands the new
            // checked value to personalCb.
            ListRow(
                icon = MikaIcons.Spark,
                title = personalStartLabel,
                subtitle = stringResource(R.string.settings_personal_start_sub),
                value = {
                    MikaSwitch(
                        checked = personalStart,
                        onChange = personalCb,
                        modifier = Modifier.semantics {
                            // The row title is reused as the switch's accessibility description,
                            // because the switch has no visible label of its own.
                            contentDescription = personalStartLabel
                        }
                    )
                }
            )
        }
        // The notification summary is resolved once, outside the value lambda, and the resulting
        // text and tone are then captured by it.
        val (text, tone) = StatusCopy.notificationSummary(notificationOverview(status).summary)
        ListRow(
            icon = MikaIcons.Bell,
            title = StatusCopy.NOTIFICATIONS,
            subtitle = stringResource(R.string.settings_notif_sub),
            onClick = onOpenNotifications,
            value = {
                RowValue(text, tone)
                RowChevron()
            }
        )
    }
}
