/*
 * Helpers for the app's root screen that move onboarding forward, start background work, and read
 * or write Compose state holders. Each step helper builds inputs from the provider store,
 * onboarding state, companion and phone setup flags, local-model need, status and relay config. It
 * then asks Onboarding.next for the step after the one just finished and hands that step to
 * mikaRootGoOnboarding, together with the nav stack and the onboarding and repair state holders.
 * Outside onboarding, the Bind and Model helpers pop the nav stack instead. The remaining helpers
 * unwrap State values, render diagnostics, launch coroutine blocks in a given scope, and map self
 * screens to routes.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.MikaApp
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.memory.MemoryOpen
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.ProviderStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun mikaRootWelcomeStep(
    store: ProviderStore,
    onboardingState: OnboardingState,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    statusDelegate: State<SystemStatus>,
    relayConfigDelegate: State<Any?>,
    nav: NavStack,
    onboardingDelegate: MutableState<OnboardingStep>,
    setupRepairDelegate: MutableState<Boolean>,
) {
    // Welcome has no inOnboarding check, so finishing it always advances through Onboarding.next
    // and never pops the nav stack.
    mikaRootGoOnboarding(
        nav,
        onboardingDelegate,
        setupRepairDelegate,
        Onboarding.next(
            OnboardingStep.Welcome,
            mikaRootOnboardingInputs(
                store,
                onboardingState,
                companionMode,
                phoneSetup,
                requiresLocalModel,
                statusDelegate,
                relayConfigDelegate,
            ),
        ),
    )
}

private fun mikaRootBindStep(
    inOnboarding: Boolean,
    nav: NavStack,
    store: ProviderStore,
    onboardingState: OnboardingState,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    statusDelegate: State<SystemStatus>,
    relayConfigDelegate: State<Any?>,
    onboardingDelegate: MutableState<OnboardingStep>,
    setupRepairDelegate: MutableState<Boolean>,
) {
    // The Bind screen is reached both during onboarding and afterwards. Only during onboarding
    // does finishing it lead to the next step; otherwise it returns to the screen that pushed it.
    if (inOnboarding) {
        mikaRootGoOnboarding(
            nav,
            onboardingDelegate,
            setupRepairDelegate,
            Onboarding.next(
                OnboardingStep.Bind,
                mikaRootOnboardingInputs(
                    store,
                    onboardingState,
                    companionMode,
                    phoneSetup,
                    requiresLocalModel,
                    statusDelegate,
                    relayConfigDelegate,
                ),
            ),
        )
    } else {
        nav.back()
    }
}

private fun mikaRootModelStep(
    inOnboarding: Boolean,
    onboardingState: OnboardingState,
    nav: NavStack,
    store: ProviderStore,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    statusDelegate: State<SystemStatus>,
    relayConfigDelegate: State<Any?>,
    onboardingDelegate: MutableState<OnboardingStep>,
    setupRepairDelegate: MutableState<Boolean>,
) {
    if (inOnboarding) {
        // The mark comes before the inputs are built from onboardingState, so Onboarding.next is
        // given inputs taken after model setup is recorded as done. Outside onboarding the mark is
        // never set.
        onboardingState.markModelSetupDone()
        mikaRootGoOnboarding(
            nav,
            onboardingDelegate,
            setupRepairDelegate,
            Onboarding.next(
                OnboardingStep.Model,
                mikaRootOnboardingInputs(
                    store,
                    onboardingState,
                    companionMode,
                    phoneSetup,
                    requiresLocalModel,
                    statusDelegate,
                    relayConfigDelegate,
                ),
            ),
        )
    } else {
        nav.back()
    }
}

private fun mikaRootCompanionLaunch(
    companionScope: CoroutineScope,
    statusDelegate: State<SystemStatus>,
    context: Context,
) {
    // The block runs in companionScope, so this function can return before the block has finished,
    // and the block ends when that scope is cancelled.
    companionScope.launch {
        mikaRootCompanionBlock(statusDelegate, context)
    }
}

private fun mikaRootAutonomous(autonomousDelegate: State<Boolean>): Boolean = autonomousDelegate.value

/**
 * Status is read once, when this is called, and passed to the collector. The returned string is
 * therefore a snapshot and does not follow later status changes.
 */
private fun mikaRootDiagnostics(
    context: Context,
    statusDelegate: State<SystemStatus>,
): String = Diagnostics.render(
    DiagnosticsCollector.collect(context, mikaRootStatus(statusDelegate)),
)

private fun mikaRootSites(sitesDelegate: State<List<SiteEntry>>): List<SiteEntry> = sitesDelegate.value

private fun mikaRootRouteCount(routeCountDelegate: MutableState<Int?>): Int? = routeCountDelegate.value

private fun mikaRootSetRouteCount(
    routeCountDelegate: MutableState<Int?>,
    value: Int?,
) {
    // Null is stored as given, so a caller can clear the count as well as set it.
    routeCountDelegate.value = value
}

private fun mikaRootMemoryVm(vmDelegate: State<MemoryViewModel>): MemoryViewModel = vmDelegate.value

private fun mikaRootRouteCountRefresh(
    vmScope: CoroutineScope,
    routeStore: FileRouteStore,
    routeCountDelegate: MutableState<Int?>,
) {
    // The count is written to routeCountDelegate from inside the launched block, so a read through
    // mikaRootRouteCount right after this call may still return the previous value.
    vmScope.launch {
        mikaRootRouteCountBlock(routeStore, routeCountDelegate)
    }
}

// Opens memory focused on the current teach session's draft, if any.
private fun mikaRootOpenMemory(
    memoryRuntime: MemoryRuntime,
    app: MikaApp,
    nav: NavStack,
) {
    // Without an active teach session, session is null and MemoryOpen receives a null draft id.
    val session = app.teach.ui.value.session
    memoryRuntime.requestOpen(MemoryOpen(session?.draftId))
    nav.push(Route.Memory)
}

/**
 * This is a when expression with no else branch, so it must cover every SelfScreen case; a new
 * SelfScreen case will not compile until it is mapped here.
 */
private fun SelfScreen.route(): Route = when (this) {
    SelfScreen.Chat -> Route.Chat
    SelfScreen.Settings -> Route.Settings
    SelfScreen.Memory -> Route.Memory
    SelfScreen.Plans -> Route.Plans
    SelfScreen.Browser -> Route.Browser
    SelfScreen.Models -> Route.Models
    SelfScreen.Usage -> Route.Usage
    SelfScreen.Screens -> Route.Screens
    SelfScreen.About -> Route.About
}
