/*
 * Gathers a Diagnostics.Report from a SystemStatus snapshot, the phone setup inputs (rebuilt from
 * the status with default choices when the caller has none), BuildConfig, the device's Build
 * fields and the role assignments in ProviderStore. setupInputs turns the status plus the setup
 * screen's collected flows and saved choices into PhoneSetupFlow.Inputs.
 */
package com.pelberio.mika.about

import android.content.Context
import android.os.Build
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.settings.SystemStatus

/**
 * Stateless: each collect call reads the stores and Build fields afresh.
 */
object DiagnosticsCollector {
    /**
     * The default inputs use idle pairing discovery, no repairing, accessibility counted as
     * skipped, no confirmed steps, no revisit, zero stall and no USB request, for callers that
     * hold no setup screen state.
     */
    fun collect(
        context: Context,
        status: SystemStatus,
        inputs: PhoneSetupFlow.Inputs = setupInputs(status, PairingDiscovery.Idle, false, true, null, null, 0L, false),
    ): Diagnostics.Report {
        // Read once and used both for role choices and for per-role configs, so all lines describe
        // the same store.
        val providers = ProviderStore.get(context)
        val roles = providers.roles.value
        // The checks run in order. Off wins even when a config exists, then a missing config gives
        // "none". Main has no choice, so it is always "none" or "kind model". For example, Vision
        // set to SameAsMain with config kind OpenAi and model gpt-4o gives "same as main (OpenAi
        // gpt-4o)".
        fun describe(role: ModelRole): String {
            val config = providers.configFor(role)
            val choice = when (role) {
                ModelRole.Main -> null
                ModelRole.Vision -> roles.vision
                ModelRole.Light -> roles.light
            }
            return when {
                choice == RoleChoice.Off -> "off"
                config == null -> "none"
                choice == RoleChoice.SameAsMain -> "same as main (${config.kind.name} ${config.model})"
                else -> "${config.kind.name} ${config.model}"
            }
        }
        // The view is computed from the same inputs stored in setup, so both sections agree.
        // Problems are checked with "has a model" meaning that Main has a config.
        return Diagnostics.Report(
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            commit = BuildConfig.GIT_HASH,
            buildType = BuildConfig.BUILD_TYPE,
            beta = BuildConfig.BETA,
            androidRelease = Build.VERSION.RELEASE,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            status = status,
            problems = Prerequisites.check(status, providers.configFor(ModelRole.Main) != null).problems,
            setup = inputs,
            view = PhoneSetupFlow.view(inputs),
            models = ModelRole.entries.associateWith(::describe),
        )
    }
}

/** The phone setup inputs: device facts from [status], the rest from the setup screen's state. */
fun setupInputs(
    status: SystemStatus,
    pairingDiscovery: PairingDiscovery,
    repairing: Boolean,
    accessibilitySkipped: Boolean,
    confirmed: Set<SetupStep>?,
    revisit: SetupStep?,
    stalledMs: Long,
    usbAsked: Boolean,
): PhoneSetupFlow.Inputs = PhoneSetupFlow.Inputs(
    sdkInt = status.sdkInt,
    shell = status.builtinShell,
    developerOptions = status.developerOptions,
    usbDebugging = status.usbDebugging,
    wirelessDebugging = status.wirelessDebugging,
    wirelessDebuggingMissing = status.wirelessDebuggingMissing,
    accessibilityOn = status.accessibility == AccessibilityState.On,
    restrictedSettings = status.restrictedSettings,
    pairingChannel = status.pairingChannel,
    restart = status.restart,
    pairingDiscovery = pairingDiscovery,
    repairing = repairing,
    accessibilitySkipped = accessibilitySkipped,
    confirmed = confirmed.orEmpty(),
    revisit = revisit,
    stalledMs = stalledMs,
    usbAsked = usbAsked,
)
