/*
 * Renders the phone setup page as a stateless composable: a top bar with a back action, a
 * scrolling middle column whose content depends on view.phase, and a fixed bottom column of
 * buttons. Every user action leaves through a callback parameter, so the caller owns all state and
 * recomposes the page with a new SetupView after handling a step action, fix, confirmation or
 * submit. The companion-guide parameters only change the Success phase, where they can add a
 * remote notification card and hold the done button disabled until the caller reports
 * notifications as ready.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.companion.CompanionRemoteNotifyCard
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Lays out the page, the phase-dependent copy and the action buttons.
@Composable
fun PhoneSetupContent(
    view: SetupView,
    /** 伴侣引导文案；null=无伴侣引导。 */
    companionLead: String? = null,
    /** 为 false 且处于伴侣引导时，成功页显示远程提醒卡与对应按钮。 */
    companionNotifyReady: Boolean = true,
    /** 远程提醒卡与按钮所用的系统通知状态。 */
    companionNotifyStatus: SystemStatus? = null,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    /** 伴侣引导下打开远程提醒所用的通知渠道。 */
    onOpenAttentionChannel: () -> Unit = {},
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    headsUpLowered: Boolean = false,
    onOpenHeadsUp: () -> Unit = {},
    onAppInfo: () -> Unit = {},
    onSkipAccessibility: () -> Unit = {},
    onRevisit: (SetupStep) -> Unit = {},
    onboarding: Boolean = false,
    onOpenPairingChannel: () -> Unit = {},
    onDiagnostics: (() -> Unit)? = null,
    scanning: Boolean = false,
    onConnectPort: ((Int) -> Unit)? = null,
    usbCommand: String? = null,
    onAskUsb: () -> Unit = {},
    onCopyUsbCommand: () -> Unit = {},
) {
    // True only in the Guide and Failed phases; it is handed both to the step body and to the
    // revisit check further down, which receives it along with each step.
    val canRevisit = view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed
    val c = MikaTheme.colors
    PageBackground {
        // The navigation bar inset is applied to the whole page column, so the bottom buttons stay
        // above the system navigation bar.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            TopBar(
                PhoneSetupCopy.BAR_TITLE,
                MikaIcons.back,
                onClose,
                stringResource(R.string.back)
            )

            // weight(1f) gives this scrolling column all height left after the top bar and the
            // bottom column, so a long step list scrolls while the buttons stay pinned in view.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
            ) {
                // 伴侣引导文案
                if (companionLead != null) {
                    // The test tag lets UI tests find the lead text; it only appears when the
                    // caller passes a lead.
                    Text(
                        companionLead, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp).testTag("companion-phone-lead"),
                        color = c.ink2, fontSize = 14.sp, lineHeight = 22.sp
                    )
                }
                // 系统不可用：只显示说明卡，不进步骤列表
                if (view.phase == SetupPhase.Unavailable) {
                    // In the Unavailable phase this card is the whole middle content: no intro,
                    // steps, footer notes or remote notification card are drawn.
                    GroupCard { phoneSetupContentUnavailableBody(c) }
                } else {
                    // Once setup has succeeded, the success line in the ok colour takes the place
                    // of the intro text above the step card.
                    if (view.phase == SetupPhase.Success) {
                        Text(
                            PhoneSetupCopy.SUCCESS_LINE, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp).testTag("setup-success"),
                            color = c.ok, style = MikaType.body,
                        )
                    } else {
                        Text(
                            PhoneSetupCopy.INTRO, fontSize = 14.5.sp, lineHeight = 23.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                            color = c.ink2
                        )
                    }
                    // Step rendering and its callbacks go to phoneSetupContentBody as positional
                    // arguments, so their order must match that function's parameter list exactly.
                    GroupCard {
                        phoneSetupContentBody(
                            view, onRevisit, canRevisit, onStepAction, onFailureFix, onAllowNotifications, onOpenPairingChannel,
                            headsUpLowered, onOpenHeadsUp, onConfirmStep, onSubmit, onAppInfo, onSkipAccessibility,
                            onDiagnostics, onConnectPort, scanning, usbCommand, onCopyUsbCommand, onAskUsb,
                        )
                    }
                    // The revisit note appears when at least one SetupStep entry passes the
                    // revisit check; any stops at the first match, so the note is added at most
                    // once.
                    if (SetupStep.entries.any { phoneSetupContentRevisitable(canRevisit, view, it) }) {
                        FooterNote(PhoneSetupCopy.REVISIT_NOTE)
                    }
                    // The skip note shows in Guide, Working and Failed, and disappears once the
                    // phase is Success.
                    if (view.phase != SetupPhase.Success) {
                        FooterNote(PhoneSetupCopy.SKIP_NOTE)
                    }
                    // 成功且伴侣引导下远程提醒未就绪时，在步骤卡下方显示远程提醒卡。
                    if (view.phase == SetupPhase.Success && companionLead != null && !companionNotifyReady &&
                        companionNotifyStatus != null
                    ) {
                        // All four conditions must hold; the null check on companionNotifyStatus
                        // also smart-casts it to non-null for the card. With Success, a lead,
                        // companionNotifyReady false and a null status, no card is drawn, yet the
                        // bottom column still shows the notify button and a disabled done button.
                        CompanionRemoteNotifyCard(
                            status = companionNotifyStatus,
                            onAllowNotifications = onAllowNotifications,
                            onOpenAttentionChannel = onOpenAttentionChannel,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                    }
                }
            }

            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
            ) {
                // The note under the buttons comes from PhoneSetupCopy.successNote, which takes
                // view.restart, so its wording can vary with that flag.
                if (view.phase == SetupPhase.Success) {
                    Text(
                        PhoneSetupCopy.successNote(view.restart),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), style = MikaType.caption,
                        color = c.ink3,
                        textAlign = TextAlign.Center
                    )
                }
                // 引导流程的进度点
                if (onboarding) {
                    // The dots mark the phone step within the onboarding sequence; they are drawn
                    // only when the page is shown as part of onboarding.
                    ProgressDots(
                        total = Onboarding.dotCount(false),
                        activeIndex = Onboarding.dotIndex(OnboardingStep.Phone, false),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // The when covers every phase, so each phase gets exactly one primary action.
                when (view.phase) {
                    SetupPhase.Success -> {
                        // 伴侣引导下远程提醒未就绪：先给开通知的按钮，完成按钮不可用。
                        if (companionLead != null && !companionNotifyReady) {
                            // needApp is true only when the status is known and
                            // notificationsAllowed is false. A null status counts as not needing
                            // the app permission, so the button then opens the attention channel:
                            // status null gives needApp false and the channel label and handler.
                            val needApp = companionNotifyStatus?.notificationsAllowed == false
                            MikaButton(
                                stringResource(
                                    if (needApp) R.string.companion_notify_primary_allow
                                    else R.string.companion_notify_primary_channel
                                ),
                                onClick = if (needApp) onAllowNotifications else onOpenAttentionChannel,
                                modifier = Modifier.fillMaxWidth().testTag("setup-companion-notify"),
                            )
                            // The done button stays disabled while remote notifications are not
                            // ready; it only becomes tappable after the caller recomposes with
                            // companionNotifyReady true, and until then the top bar back action is
                            // the way out through onClose.
                            MikaButton(
                                if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                                onClick = onClose,
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("setup-done"),
                                enabled = false,
                            )
                        } else {
                            // With no companion guide, or with notifications ready, a single done
                            // button closes the page; during onboarding its label switches to the
                            // start-using text.
                            MikaButton(
                                if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                                onClick = onClose,
                                modifier = Modifier.fillMaxWidth().testTag("setup-done"),
                            )
                        }
                    }
                    // Unavailable offers only an acknowledgement button, which closes the page
                    // through the same onClose as the back arrow.
                    SetupPhase.Unavailable ->
                        MikaButton(
                            stringResource(R.string.ok_got_it),
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth().testTag("setup-got-it"),
                        )
                    // In Guide, Working and Failed a low-emphasis text button lets the user leave
                    // mid-setup; it calls onClose like every other exit.
                    SetupPhase.Guide, SetupPhase.Working, SetupPhase.Failed ->
                        MikaButton(
                            PhoneSetupCopy.LATER,
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth().testTag("setup-later"),
                            kind = ButtonKind.Text,
                            size = ButtonSize.Medium,
                        )
                }
                // The diagnostics button is drawn only when the caller supplies a handler; passing
                // null hides it in every phase.
                if (onDiagnostics != null) {
                    MikaButton(
                        PhoneSetupCopy.DIAGNOSTICS,
                        onClick = onDiagnostics,
                        modifier = Modifier.fillMaxWidth().testTag("setup-diagnostics"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}
