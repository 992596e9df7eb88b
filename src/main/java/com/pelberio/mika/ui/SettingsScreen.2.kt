/*
 * Builds the settings screen entirely from values passed in, so it keeps no state of its own and
 * sends every tap back out through the callback parameters. The incoming SystemStatus is turned
 * into a prerequisite check, which feeds the summary at the top. Each group below it receives only
 * the parameters it uses. The nullable callbacks for memory, recommendations, personal start and
 * the companion hub are handed on unchanged, so what a missing callback means is decided inside
 * the groups.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.wechat.WechatConnectionState

// Settings page: a status summary followed by the basic, privacy, other and about groups.
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit = {},
    onOpenCalls: () -> Unit = {},
    wechatState: WechatConnectionState = WechatConnectionState.NeedsBinding,
    wechatBound: Boolean = false,
    onOpenWechat: () -> Unit = {},
    onOpenAppAccess: () -> Unit = {},
    onOpenDuringWork: () -> Unit = {},
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    onOpenMemory: (() -> Unit)? = null,
    onOpenRecommendations: (() -> Unit)? = null,
    onOpenAdvanced: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
    personalStart: Boolean = false,
    onPersonalStart: ((Boolean) -> Unit)? = null,
    companionMode: Boolean = false,
    hubPaired: Boolean = false,
    hubRelayState: RelayState = RelayState.Off,
    onOpenCompanionHub: (() -> Unit)? = null,
) {
    // The check is recomputed on every recomposition from the current status rather than
    // remembered, so the summary always reflects the latest status value passed in.
    val check = Prerequisites.check(status, true)
    PageScaffold(title = stringResource(R.string.settings_title), onBack = onBack) {
        // The summary also takes companionMode, so the same check can be shown differently when
        // companion mode is on.
        StatusSummary(check, onProblem, companionMode)

        GroupLabel(stringResource(R.string.settings_basic))
        GroupCard {
            // Besides its callbacks, this group receives the raw status, wechat state, capsule
            // mode, language and hub relay state, so changes to any of these recompose it.
            BasicSettingsGroup(
                companionMode = companionMode,
                onOpenModels = onOpenModels,
                onOpenCompanionHub = onOpenCompanionHub,
                onOpenPhoneOps = onOpenPhoneOps,
                onOpenCalls = onOpenCalls,
                onOpenWechat = onOpenWechat,
                onOpenDuringWork = onOpenDuringWork,
                onOpenCapsule = onOpenCapsule,
                onOpenLanguage = onOpenLanguage,
                onPersonalStart = onPersonalStart,
                status = status,
                onOpenNotifications = onOpenNotifications,
                mainModel = mainModel,
                hubPaired = hubPaired,
                hubRelayState = hubRelayState,
                wechatState = wechatState,
                wechatBound = wechatBound,
                capsuleMode = capsuleMode,
                language = language,
                personalStart = personalStart,
            )
        }

        GroupLabel(stringResource(R.string.settings_privacy))
        GroupCard {
            PrivacySettingsGroup(
                onOpenMemory = onOpenMemory,
                onOpenRecommendations = onOpenRecommendations,
                onOpenAppAccess = onOpenAppAccess,
            )
        }

        GroupLabel(stringResource(R.string.settings_other))
        GroupCard {
            OtherSettingsGroup(onOpenAdvanced = onOpenAdvanced)
        }

        // Unlike the three groups above, the about card has no GroupLabel in front of it.
        GroupCard {
            // The version values are forwarded as given, and their defaults let callers omit them
            // entirely.
            AboutSettingsGroup(
                onOpenAbout = onOpenAbout,
                updateVersion = updateVersion,
                versionName = versionName,
            )
        }
    }
}
