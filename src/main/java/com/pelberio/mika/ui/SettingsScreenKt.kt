/*
 * Thin readers and writers over Compose state holders, plus callbacks that start save work. Each
 * reader returns the holder's current value and each setter replaces it, so a composable that
 * reads through them recomposes when a setter writes. Holders typed as State are only read here,
 * while MutableState and MutableIntState holders are also written. Save callbacks launch their job
 * in the caller's CoroutineScope and return at once, handing the job the holders they were given.
 * Fix choices go through dispatchFix, which sends AddModel to a separate callback.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.cap.phone.setup.RootControl
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.settings.WebSearchSettings
import com.pelberio.mika.task.ParallelLimit
import com.pelberio.mika.wechat.WechatConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// SettingsScreen helpers: state readers and writers, the fix dispatcher,
// and the callbacks that launch saves in a coroutine scope.

private fun configsValue(configs: State<List<ProviderConfig>>) = configs.value

private fun rolesValue(roles: State<RoleChoices>) = roles.value

/**
 * Replacing the page value makes any composable that read it through pageValue recompose with the
 * new page.
 */
private fun setPage(state: MutableState<SettingsPage>, page: SettingsPage) {
    state.value = page
}

private fun pageValue(state: MutableState<SettingsPage>) = state.value

private fun explainingValue(state: MutableState<Problem?>) =
    state.value

/**
 * Passing null clears the held Problem, so readers of explainingValue get null afterwards.
 */
private fun setExplaining(
    state: MutableState<Problem?>,
    problem: Problem?,
) {
    state.value = problem
}

private fun confirmingQuitValue(state: MutableState<Boolean>) = state.value

/**
 * Holds a plain Boolean; nothing here resets it, so whoever sets it to true must also set it back
 * to false.
 */
private fun setConfirmingQuit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * AddModel never reaches onFix: for example, Fix.AddModel calls onOpenModels, and every other Fix
 * value is passed unchanged to onFix.
 */
private fun dispatchFix(onOpenModels: () -> Unit, onFix: (Fix) -> Unit, f: Fix) {
    if (f == Fix.AddModel) onOpenModels() else onFix(f)
}

private fun rootStateValue(state: State<RootControl.State>) = state.value

private fun wechatStateValue(state: State<WechatConnectionState>) = state.value

private fun personalStartValue(state: MutableState<Boolean>) = state.value

private fun setPersonalStartState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads intValue rather than value, so the Int is returned unboxed from the MutableIntState.
 */
private fun parallelMaxValue(state: MutableIntState) = state.intValue

private fun setParallelMax(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun keepScreenOnValue(state: MutableState<Boolean>) = state.value

private fun setKeepScreenOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun muteTargetValue(state: MutableState<Boolean>) = state.value

private fun setMuteTarget(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun operatingPaceValue(state: MutableState<OperatingPace>) = state.value

private fun setOperatingPace(state: MutableState<OperatingPace>, pace: OperatingPace) {
    state.value = pace
}

private fun stepLimitValue(state: MutableState<Int?>) = state.value

/**
 * Null is a legal value here and is stored as given, so callers must treat a null limit as its own
 * case rather than as zero.
 */
private fun setStepLimit(state: MutableState<Int?>, limit: Int?) {
    state.value = limit
}

private fun tokenBudgetValue(state: MutableState<Long?>) = state.value

/**
 * Accepts a nullable Long in the same way as setStepLimit; null is written through unchanged.
 */
private fun setTokenBudget(state: MutableState<Long?>, budget: Long?) {
    state.value = budget
}

private fun selfConfigValue(state: MutableState<Boolean>) = state.value

private fun setSelfConfig(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selfOperateValue(state: MutableState<Boolean>) = state.value

private fun setSelfOperate(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pipOperateValue(state: MutableState<Boolean>) = state.value

private fun setPipOperate(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun externalScheduleValue(state: MutableState<Boolean>) = state.value

private fun setExternalSchedule(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun capsuleModeValue(state: MutableState<CapsuleMode>) = state.value

private fun setCapsuleMode(state: MutableState<CapsuleMode>, value: CapsuleMode) {
    state.value = value
}

private fun capsuleIdleOpacityValue(state: MutableState<CapsuleIdleOpacity>) = state.value

private fun setCapsuleIdleOpacity(state: MutableState<CapsuleIdleOpacity>, value: CapsuleIdleOpacity) {
    state.value = value
}

private fun capsuleCardScaleValue(state: MutableState<CapsuleCardScale>) = state.value

private fun setCapsuleCardScale(state: MutableState<CapsuleCardScale>, value: CapsuleCardScale) {
    state.value = value
}

/**
 * Takes a read-only State, so this file can read the runtime limit but cannot change it.
 */
private fun runtimeLimitValue(state: State<ParallelLimit>) = state.value

private fun speedValue(state: MutableState<SpeedFlags>) = state.value

private fun setSpeed(state: MutableState<SpeedFlags>, value: SpeedFlags) {
    state.value = value
}

private fun remoteAgentMcpValue(state: MutableState<Boolean>) = state.value

private fun setRemoteAgentMcp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sandboxStatusValue(state: State<SandboxStatus>) = state.value

private fun proxyValue(state: MutableState<String?>) = state.value

/**
 * Stores the proxy string as given, including null; no parsing or checking happens at this step.
 */
private fun setProxy(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun browserProxyValue(state: MutableState<WebProxy.Mode>) = state.value

private fun setBrowserProxy(state: MutableState<WebProxy.Mode>, value: WebProxy.Mode) {
    state.value = value
}

private fun editingProxyValue(state: MutableState<Boolean>) = state.value

private fun setEditingProxy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun webSearchValue(state: MutableState<WebSearchConfig?>) = state.value

/**
 * Writes the config or null straight into the holder; any saving happens only through
 * onWebSearchSaved.
 */
private fun setWebSearch(state: MutableState<WebSearchConfig?>, value: WebSearchConfig?) {
    state.value = value
}

private fun editingSearchValue(state: MutableState<Boolean>) = state.value

private fun setEditingSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun mcpNetworkOnValue(state: State<Boolean>) = state.value

private fun mcpUsbOnValue(state: State<Boolean>) = state.value

private fun relayPairedValue(state: State<RelayConfig?>) = state.value

private fun hubRelayStateValue(state: State<RelayState?>) = state.value

/**
 * Keeps the stored flag and the on-screen toggle in step by writing the same value to both.
 */
private fun personalStartToggle(
    flags: FeatureFlags,
    personalStart: MutableState<Boolean>,
    on: Boolean,
) {
    // The flag is written first, so if setPersonalStart throws, the screen state keeps its old
    // value instead of showing a change that was never stored.
    flags.setPersonalStart(on)
    setPersonalStartState(personalStart, on)
}

/**
 * Only switches the page holder; it starts no loading or other work.
 */
private fun openRecommendations(page: MutableState<SettingsPage>) {
    setPage(page, SettingsPage.Recommendations)
}

/**
 * Returns as soon as the job is launched; verifiedProviderJob runs later in scope and is cancelled
 * along with that scope.
 */
private fun onProviderVerified(scope: CoroutineScope, store: ProviderStore, verified: Boolean) {
    scope.launch { verifiedProviderJob(store, verified) }
}

/**
 * The new value v is a non-null String, while the proxy holder may still be null until a save
 * takes place.
 */
private fun onProxySaved(
    scope: CoroutineScope,
    proxies: NetProxyStore,
    proxy: MutableState<String?>,
    editingProxy: MutableState<Boolean>,
    v: String,
) {
    // The same proxy and editingProxy holders are handed to proxySaveJob, which runs after this
    // call has returned.
    scope.launch { proxySaveJob(v, proxies, proxy, editingProxy) }
}

/**
 * Works the same way as onProxySaved, but for a web search config.
 */
private fun onWebSearchSaved(
    scope: CoroutineScope,
    searchSettings: WebSearchSettings,
    webSearch: MutableState<WebSearchConfig?>,
    editingSearch: MutableState<Boolean>,
    config: WebSearchConfig,
) {
    // The argument order differs from onProxySaved: the settings store comes first here, then the
    // config, then the two holders.
    scope.launch { webSearchSaveJob(searchSettings, config, webSearch, editingSearch) }
}
