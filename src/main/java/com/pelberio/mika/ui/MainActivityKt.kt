/*
 * Routes setup fixes, self-initiated file and browser requests, and onboarding steps onto the
 * NavStack. A shared setupRepair flag is written before every push or show of the phone setup
 * route, so it always matches how that route was entered. Onboarding progress is held in a
 * nullable step state, where null means onboarding is over. goOnboarding writes that state and
 * swaps the visible route, and phoneSetupDone decides whether finishing phone setup ends
 * onboarding or only pops back.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R
import com.pelberio.mika.browser.FavoriteSite
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.self.SelfFileRequest
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.settings.SystemStatus

// Model and phone setup fixes are handled by navigation here; every other fix goes to the activity.
private fun handleFix(nav: NavStack, activityFix: (Fix) -> Unit, setupRepair: MutableState<Boolean>, fix: Fix) {
    when (fix) {
        Fix.AddModel -> nav.push(Route.Models)
        Fix.OpenPhoneSetup -> {
            // The flag is cleared before the push, so a plain setup open never keeps repair mode
            // left over from an earlier repair.
            setupRepair.value = false
            nav.push(Route.PhoneSetup)
        }
        Fix.RepairPhoneHelper -> {
            setupRepair.value = true
            nav.push(Route.PhoneSetup)
        }
        else -> activityFix(fix)
    }
}

private suspend fun openSelfFile(context: Context, request: SelfFileRequest) {
    // A toast appears only when openSent reports false.
    if (!AttachFiles.openSent(context, request.conversationId, request.path)) {
        Toast.makeText(context, R.string.self_file_failed, Toast.LENGTH_SHORT).show()
    }
}

private fun openSelfUrl(nav: NavStack, context: Context, url: String, newTab: Boolean = false, show: Boolean = true) {
    // The browser route is pushed before loading, so it stays shown even when the open fails and
    // only the toast reports it.
    nav.push(Route.Browser)
    val browser = UserBrowser.of(context)
    // A non-null result means failure, and show applies only to the new-tab path.
    val error = if (newTab) browser.openInNewTab(url, show) else browser.open(url)
    if (error != null) Toast.makeText(context, R.string.self_browser_failed, Toast.LENGTH_SHORT).show()
}

private fun openSelfLogin(nav: NavStack, context: Context, host: String) {
    nav.push(Route.Browser)
    if (UserBrowser.of(context).openFavorite(FavoriteSite(host, false)) != null) {
        Toast.makeText(context, R.string.self_browser_failed, Toast.LENGTH_SHORT).show()
    }
}

private fun onboardingInputs(
    store: ProviderStore,
    onboardingState: OnboardingState,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    status: SystemStatus,
    relayConfig: RelayConfig,
): Onboarding.Inputs = Onboarding.Inputs(
    hasModel = store.roles.value.main != null,
    modelSkip = onboardingState.modelSetupDone() || companionMode,
    shellNeeded = status.builtinShell != BuiltinShellStatus.Running && status.sdkInt >= Build.VERSION_CODES.S,
    phoneUnlocked = phoneSetup.guideSeen(),
    requiresLocalModel = requiresLocalModel,
    companionPaired = relayConfig.paired,
)

private fun goOnboarding(nav: NavStack, onboarding: MutableState<OnboardingStep?>, setupRepair: MutableState<Boolean>, step: OnboardingStep?) {
    onboarding.value = step
    when (step) {
        // A null step resets the stack, which ends onboarding.
        null -> nav.reset()
        OnboardingStep.Welcome -> nav.show(Route.Welcome)
        OnboardingStep.ModelSetup -> nav.show(Route.ModelSetup)
        OnboardingStep.CompanionBind -> nav.show(Route.CompanionBind)
        OnboardingStep.Phone -> {
            setupRepair.value = false
            nav.show(Route.PhoneSetup)
        }
    }
}

private fun phoneSetupDone(phoneSetup: PhoneSetupPrompt, nav: NavStack, onboarding: MutableState<OnboardingStep?>, setupRepair: MutableState<Boolean>) {
    phoneSetup.markGuideSeen()
    // Only the onboarding phone step ends onboarding here. Reaching setup through a fix pops back
    // instead.
    if (onboarding.value == OnboardingStep.Phone) {
        goOnboarding(nav, onboarding, setupRepair, null)
    } else {
        nav.back()
    }
}
