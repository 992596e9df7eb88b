/*
 * Renders the whole settings area as one composable that switches between sub-pages by a saveable
 * page value instead of a navigation library. It collects the provider, root, MCP and
 * parallel-limit flows and mirrors persisted FeatureFlags values in local state. Each page gets
 * those values plus callbacks that write the flag first and then update the mirror. Problems
 * reported by pages go through onProblem, which either applies a direct fix or opens an
 * explanation dialog. The proxy and web-search settings load on the IO dispatcher, and the edit,
 * explanation and quit dialogs are drawn after the page so they appear above it.
 */
package com.pelberio.mika.ui

import android.app.ActivityManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.companion.CompanionBindScreen
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.quit.MikaQuit
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConnection
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.settings.WebSearchSettings
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.wechat.WechatConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings root: holds the current sub-page and the persisted feature switches, renders the
 * page that is showing, and hosts the proxy, web-search, explanation and quit dialogs above it.
 */
@Composable
fun SettingsScreen(
    store: ProviderStore,
    status: SystemStatus,
    androidRelease: String,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenMemory: (() -> Unit)? = null,
    autonomous: Boolean = false,
    onAutonomous: (Boolean) -> Unit = {},
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
    /** MCP server store; null leaves the MCP servers page empty. */
    mcpServers: McpServerStore? = null,
) {
    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    // Keyed on configs and roles, so the vision config is looked up again whenever either flow
    // emits, including after a grounding change is written to the store.
    val visionConfig = remember(configs, roles) { store.configFor(ModelRole.Vision) }

    /** The sub-page currently shown, kept across configuration changes. */
    var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }

    /** A problem whose explanation is awaiting display, shown above whatever page is current. */
    var explaining by remember { mutableStateOf<Problem?>(null) }

    /** Whether the quit confirmation dialog is open. */
    var confirmingQuit by remember { mutableStateOf(false) }

    // Models are opened through the caller's dedicated onOpenModels callback; every other Fix
    // value is passed through onFix unchanged.
    fun fix(target: Fix) {
        if (target == Fix.OpenModels) onOpenModels() else onFix(target)
    }

    // A problem that StatusCopy maps to a direct fix skips the dialog entirely; only problems
    // without one set explaining, which opens the explanation dialog at the end of this function.
    val onProblem: (Problem) -> Unit = { problem ->
        val directFix = StatusCopy.directFix(problem)
        if (directFix != null) fix(directFix) else explaining = problem
    }

    val context = LocalContext.current
    val recommendedTasks =
        remember { (context.applicationContext as MikaApp).recommendedTasks }

    // Refreshed once on first composition; rootState.suPresent decides whether the Root page can
    // be shown, and rootState.commands feeds the Advanced listing.
    val root = remember { PhoneServices.of(context).shellManager.root }
    val rootState by root.state.collectAsState()
    LaunchedEffect(Unit) { root.refresh() }

    val wechat = remember { (context.applicationContext as MikaApp).wechat }
    val wechatState by wechat.state.collectAsState()
    val flags = remember { FeatureFlags.get(context) }

    // These values are read from FeatureFlags only when first composed; afterwards the local state
    // is the source of truth for rendering, and every setter below writes the flag before updating
    // it.
    var personalStart by remember { mutableStateOf(flags.personalStart()) }

    /** The parallel-task ceiling, configured and persisted on the during-work page. */
    var parallelMax by remember { mutableIntStateOf(flags.parallelMax()) }

    var keepScreenOn by remember { mutableStateOf(flags.keepScreenOn()) }
    var muteTarget by remember { mutableStateOf(flags.muteTarget()) }
    var operatingPace by remember { mutableStateOf(flags.operatingPace()) }
    var stepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
    var tokenBudget by remember { mutableStateOf(flags.taskTokenBudget()) }

    /** Capability switches in their persisted state; each toggle writes through immediately. */
    var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
    var selfOperate by remember { mutableStateOf(flags.selfOperate()) }
    var pipOperate by remember { mutableStateOf(flags.pipOperate()) }
    var externalSchedule by remember { mutableStateOf(flags.externalSchedule()) }
    var capsuleMode by remember { mutableStateOf(flags.capsuleMode()) }
    var capsuleIdleOpacity by remember { mutableStateOf(flags.capsuleIdleOpacity()) }
    var capsuleCardScale by remember { mutableStateOf(flags.capsuleCardScale()) }
    val language = remember { AppLanguage.current(context) }

    /** The parallel limit currently in effect at runtime, including why it may be lowered. */
    val runtimeLimit by (context.applicationContext as MikaApp)
        .taskState.parallelLimit.collectAsState()

    /** All of the Developer page's speed switches in one object. */
    var speed by remember { mutableStateOf(flags.speedFlags()) }
    var remoteAgentMcp by remember { mutableStateOf(flags.remoteAgentMcp()) }

    val scope = rememberCoroutineScope()
    val sandboxState = remember { SandboxState.get(context) }
    val sandboxStatus by sandboxState.status.collectAsState()

    /**
     * The app's proxy, loaded off the main thread; `null` until it resolves. The browser proxy
     * mode is re-read whenever the proxy changes.
     */
    val proxies = remember { NetProxyStore.get(context) }
    var proxy by remember { mutableStateOf<String?>(null) }
    var browserProxy by remember { mutableStateOf<WebProxy.Mode?>(null) }
    var editingProxy by remember { mutableStateOf(false) }
    // The effect is keyed on proxy, so it runs twice at start: first with null, loading the proxy;
    // that assignment restarts it with a non-null value (blank when none is stored, which the row
    // shows as off), which skips the load and only re-reads the browser mode.
    LaunchedEffect(proxy) {
        if (proxy == null) {
            proxy = withContext(Dispatchers.IO) { proxies.load() }.orEmpty()
        }
        browserProxy = withContext(Dispatchers.IO) { WebProxy.currentMode() }
    }

    /** The web search configuration, loaded once off the main thread; `null` until it resolves. */
    val searchSettings = remember { WebSearchSettings.get(context) }
    var webSearch by remember { mutableStateOf<WebSearchConfig?>(null) }
    var editingSearch by remember { mutableStateOf(false) }
    // Keyed on Unit, so the configuration is read only once per composition of this screen; later
    // edits update webSearch directly after saving.
    LaunchedEffect(Unit) { webSearch = withContext(Dispatchers.IO) { searchSettings.get() } }

    val mcp = remember { (context.applicationContext as MikaApp).mcp }
    val mcpNetworkOn by mcp.settings.enabled.collectAsState()
    val mcpUsbOn by mcp.usb.enabled.collectAsState()
    /** The configured MCP servers; null without a store, which hides the servers row. */
    val mcpServersList = mcpServers?.servers?.collectAsState()?.value

    // Companion mode is on in companion builds and while either MCP transport is enabled.
    val companionMode = mcpNetworkOn || mcpUsbOn || BuildConfig.COMPANION_MODE

    val relayPaired by mcp.relaySettings.config.collectAsState()
    val hubRelayState by mcp.relayState.collectAsState()
    // Only offered while parallel tasks are enabled in the speed flags.
    val parallel =
        if (speed.parallelTasks) {
            // Not remembered, so capability detection runs again on every recomposition while
            // parallel tasks are on. A runtime limit whose reason is SECOND_DISPLAY_FAILED is
            // passed in so detection can account for that failure.
            ParallelSetting(
                ceiling = parallelMax,
                capability =
                    ParallelCapability.detect(
                        sdk = status.sdkInt,
                        lowRam =
                            context.getSystemService(ActivityManager::class.java)
                                ?.isLowRamDevice == true,
                        userMax = parallelMax,
                        secondDisplayFailed = runtimeLimit?.reason ==
                            ParallelCapability.SECOND_DISPLAY_FAILED,
                    ),
            )
        } else {
            null
        }
    // Decides both whether the Developer entry is listed on Advanced and whether the Developer and
    // RunStats pages can be shown at all.
    val showDeveloper = DetailedTraces.supportedBuild
    // Leaf pages step back one level; every other page returns to the home listing.
    val toHome = { page = SettingsPage.Home }
    val toAdvanced = { page = SettingsPage.Advanced }
    // The result depends on the stored page, not visiblePage; for example, a stored Root page
    // shown as Advanced still returns to Home.
    val back = {
        page =
            when (page) {
                SettingsPage.RunStats -> SettingsPage.Developer
                SettingsPage.SelfCheck -> SettingsPage.Recovery
                else -> SettingsPage.Home
            }
    }
    // Registered only off the home page, so back on Home falls through to whatever handler the
    // caller's screen provides.
    if (page != SettingsPage.Home) BackHandler(onBack = back)

    // Pages whose entry is hidden on this build or device fall back to their parent.
    val visiblePage =
        when {
            // Only the displayed page changes here; page keeps its saved value, so if the
            // condition later stops holding, the stored page becomes visible again.
            !showDeveloper && (page == SettingsPage.Developer || page == SettingsPage.RunStats) ->
                SettingsPage.Home
            page == SettingsPage.Root && !rootState.suPresent -> SettingsPage.Advanced
            else -> page
        }

    when (visiblePage) {
        // RunStore is created once and remembered while this branch stays in composition.
        SettingsPage.RunStats ->
            RunStatsScreen(remember { RunStore(context).metrics }, onBack = back)

        SettingsPage.SelfCheck -> SelfCheckScreen(status, onBack = back)
        SettingsPage.Sandbox -> SandboxScreen(onBack = toAdvanced)

        SettingsPage.Recovery ->
            RecoveryScreen(
                onBack = toAdvanced,
                onSelfCheck = { page = SettingsPage.SelfCheck },
            )

        SettingsPage.ComputerAccess -> McpScreen(mcp = mcp, onBack = toAdvanced)

        SettingsPage.McpServers ->
            mcpServers?.let { McpServersScreen(store = it, onBack = toAdvanced) }

        // The Boolean tells the root page whether the device runs API level 31 or higher.
        SettingsPage.Root -> RootScreen(status.sdkInt >= 31, onBack = toAdvanced)

        SettingsPage.Developer ->
            DeveloperOptionsScreen(
                speed,
                {
                    // Writing the flag before the state means a persisted value exists by the time
                    // the new speed object recomposes; turning parallelTasks off here makes
                    // parallel null on the during-work page.
                    flags.setSpeed(it)
                    speed = it
                },
                toAdvanced,
                /** The mounted vision model's name and its verified grounding bit; null without one. */
                visionConfig?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
                { verified ->
                    scope.launch {
                        // Launched in the screen's scope so the store call does not block the
                        // click; the switch's shown value comes from visionConfig and only changes
                        // once the store's flows emit.
                        store.setGroundingVerified(ModelRole.Vision, verified)
                    }
                },
                { page = SettingsPage.RunStats },
                remoteAgentMcp,
                {
                    flags.setRemoteAgentMcp(it)
                    remoteAgentMcp = it
                },
            )

        SettingsPage.CompanionHub ->
            CompanionBindScreen(
                connected = false,
                onMintToken = { token -> mcp.pairCompanionBind(token) },
                onOpenComputerAccess = { page = SettingsPage.ComputerAccess },
                onOpenDevelopment = toHome,
            )

        // The main provider's label is null when no main role is assigned or when its id matches
        // no stored config; otherwise it is that config's displayName.
        SettingsPage.Home ->
            SettingsContent(
                status,
                androidRelease,
                roles.main
                    ?.let { id -> configs.firstOrNull { it.id == id } }
                    ?.let(ProviderConnection::displayName),
                onBack,
                onProblem,
                onOpenModels,
                { page = SettingsPage.PhoneOps },
                { page = SettingsPage.Calls },
                wechatState,
                wechat.store.account() != null,
                { page = SettingsPage.Wechat },
                { page = SettingsPage.AppAccess },
                { page = SettingsPage.DuringWork },
                capsuleMode,
                { page = SettingsPage.Capsule },
                { page = SettingsPage.Notifications },
                language,
                { page = SettingsPage.Language },
                onOpenMemory,
                { page = SettingsPage.Recommendations },
                { page = SettingsPage.Advanced },
                BuildConfig.VERSION_NAME,
                updateVersion,
                onOpenAbout,
                personalStart,
                {
                    flags.setPersonalStart(it)
                    personalStart = it
                },
                companionMode,
                relayPaired.paired,
                hubRelayState,
                { page = SettingsPage.CompanionHub },
            )

        // The proxy subtitle is null until the proxy has loaded; the browser proxy mode is passed
        // along with it and may still be null.
        SettingsPage.Advanced ->
            AdvancedSettingsContent(
                toHome,
                proxy,
                proxy?.let { NetProxyCopy.subtitle(it, browserProxy) },
                { editingProxy = true },
                webSearch,
                { editingSearch = true },
                sandboxStatus,
                { page = SettingsPage.Sandbox },
                status.sdkInt >= 31,
                { page = SettingsPage.Recovery },
                mcpNetworkOn || mcpUsbOn,
                { page = SettingsPage.ComputerAccess },
                mcpServersList?.size,
                { page = SettingsPage.McpServers },
                rootState.suPresent,
                rootState.commands,
                { page = SettingsPage.Root },
                showDeveloper,
                { page = SettingsPage.Developer },
                { confirmingQuit = true },
            )

        SettingsPage.AppAccess ->
            AppAccessScreen(onBack = toHome)

        SettingsPage.Wechat -> WechatSettingsScreen(wechat, onBack = toHome)

        SettingsPage.PhoneOps ->
            PhoneOpsScreen(
                status = status,
                androidRelease = androidRelease,
                onProblem = onProblem,
                onRepairHelper = { onFix(Fix.RepairPhoneHelper) },
                onUnpairHelper = { onFix(Fix.UnpairPhoneHelper) },
                onBack = toHome,
            )

        // The calls object comes from the application on each composition of this branch rather
        // than being remembered.
        SettingsPage.Calls ->
            CallSettingsScreen(calls = (context.applicationContext as MikaApp).calls, onBack = toHome)

        SettingsPage.Notifications ->
            NotificationsScreen(status, ::fix, onBack = back)

        SettingsPage.DuringWork ->
            DuringWorkScreen(
                keepScreenOn = keepScreenOn,
                onKeepScreenOn = {
                    flags.setKeepScreenOn(it)
                    keepScreenOn = it
                },
                muteTarget = muteTarget,
                onMuteTarget = {
                    flags.setMuteTarget(it)
                    muteTarget = it
                },
                parallel = parallel,
                onParallelMax = {
                    flags.setParallelMax(it)
                    parallelMax = it
                },
                onBack = toHome,
                autonomous = autonomous,
                onAutonomous = onAutonomous,
                operatingPace = operatingPace,
                onOperatingPace = {
                    flags.setOperatingPace(it)
                    operatingPace = it
                },
                selfConfig = selfConfig,
                onSelfConfig = {
                    flags.setSelfConfig(it)
                    selfConfig = it
                },
                selfOperate = selfOperate,
                onSelfOperate = {
                    flags.setSelfOperate(it)
                    selfOperate = it
                },
                pipOperate = pipOperate,
                onPipOperate = {
                    flags.setPipOperate(it)
                    pipOperate = it
                },
                externalSchedule = externalSchedule,
                onExternalSchedule = {
                    flags.setExternalSchedule(it)
                    externalSchedule = it
                },
                stepLimit = stepLimit,
                onStepLimit = {
                    flags.setTaskStepLimit(it)
                    stepLimit = it
                },
                tokenBudget = tokenBudget,
                onTokenBudget = {
                    flags.setTaskTokenBudget(it)
                    tokenBudget = it
                },
            )

        // language was captured once when the screen was composed, so the current value shown here
        // does not follow AppLanguage.set within the same composition.
        SettingsPage.Language ->
            LanguageScreen(
                current = language,
                onChange = { tag ->
                    AppLanguage.set(context, tag)
                },
                onBack = toHome,
            )

        SettingsPage.Recommendations ->
            RecommendedTasksScreen(
                store = recommendedTasks,
                onBack = toHome,
            )

        SettingsPage.Capsule ->
            CapsuleScreen(
                enabled = capsuleMode,
                onEnabled = {
                    flags.setCapsuleMode(it)
                    capsuleMode = it
                },
                onBack = toHome,
                idleOpacity = capsuleIdleOpacity,
                onIdleOpacity = {
                    flags.setCapsuleIdleOpacity(it)
                    capsuleIdleOpacity = it
                },
                cardScale = capsuleCardScale,
                onCardScale = {
                    flags.setCapsuleCardScale(it)
                    capsuleCardScale = it
                },
            )
    }

    // An unloaded proxy is shown as an empty field rather than blocking the dialog.
    if (editingProxy) {
        val current = proxy.orEmpty()
        NetProxyDialog(
            current = current,
            onDismiss = { editingProxy = false },
            onSave = { url ->
                scope.launch {
                    // A blank entry is stored as null, but the local proxy becomes the blank
                    // string itself. That value is non-null, so the proxy effect restarts and
                    // re-reads the browser mode without loading again.
                    withContext(Dispatchers.IO) { proxies.set(url.ifBlank { null }) }
                    // The state is updated only after the write completes, so the dialog stays
                    // open while the write runs.
                    proxy = url
                    editingProxy = false
                }
            },
        )
    }

    if (editingSearch) {
        // Before the stored configuration loads, the dialog starts from a default WebSearchConfig.
        val current = webSearch ?: WebSearchConfig()
        WebSearchDialog(
            initial = current,
            onDismiss = { editingSearch = false },
            onSave = { given ->
                scope.launch {
                    // As with the proxy, the dialog closes only after the save on the IO
                    // dispatcher returns.
                    withContext(Dispatchers.IO) { searchSettings.set(given) }
                    webSearch = given
                    editingSearch = false
                }
            },
        )
    }

    // explaining is always cleared before any fix runs, so the dialog closes even when the fix
    // navigates elsewhere or calls out to the caller.
    explaining?.let { problem ->
        val explanation = StatusCopy.explain(problem, androidRelease)
        MikaDialog(
            onDismissRequest = { explaining = null },
            title = { Text(explanation.title) },
            body = {
                Column {
                    Text(explanation.body)
                    // The secondary action is destructured into its label and its target Fix and
                    // drawn as an extra button inside the body.
                    explanation.secondaryAction?.let { (label, destination) ->
                        TextButton(
                            onClick = {
                                explaining = null
                                fix(destination)
                            },
                        ) { Text(label) }
                    }
                }
            },
            confirm = {
                val actionFix = explanation.fix
                if (explanation.action != null && actionFix != null) {
                    // An action button appears only when the explanation has both a label and a
                    // fix; with a fix but no label, the confirm slot falls back to the plain OK
                    // button below.
                    TextButton(
                        onClick = {
                            explaining = null
                            fix(actionFix)
                        },
                    ) { Text(explanation.action) }
                } else {
                    // Here OK only closes the dialog; it is paired with a Cancel button whenever
                    // explanation.fix is non-null, even though that fix has no button.
                    TextButton(onClick = { explaining = null }) {
                        Text(stringResource(R.string.common_ok))
                    }
                }
            },
            dismiss =
                if (explanation.fix != null) {
                    { TextButton(onClick = { explaining = null }) { Text(stringResource(R.string.common_cancel)) } }
                } else {
                    // Without a fix there is nothing to cancel, so the dialog shows only its
                    // confirm button.
                    null
                },
        )
    }

    if (confirmingQuit) {
        // The confirm button clears confirmingQuit before calling MikaQuit.quit, so the dialog is
        // already marked closed by the time quitting begins.
        AlertDialog(
            onDismissRequest = { confirmingQuit = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingQuit = false
                        MikaQuit.quit(context)
                    },
                ) { Text(stringResource(R.string.settings_quit_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingQuit = false }) {
                    // Cancel and an outside tap both only close the dialog and leave the app
                    // running.
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_quit_title)) },
            text = { Text(stringResource(R.string.settings_quit_body)) },
        )
    }
}

/*
 * Builds the settings screen entirely from values passed in, so it keeps no state of its own and
 * sends every tap back out through the callback parameters. The incoming SystemStatus is turned
 * into a prerequisite check, which feeds the summary at the top. Each group below it receives only
 * the parameters it uses. The nullable callbacks for memory, recommendations, personal start and
 * the companion hub are handed on unchanged, so what a missing callback means is decided inside
 * the groups.
 */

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
            SettingsContentGroup(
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
            )(this)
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

/*
 * Renders the Advanced settings page as a scaffold with a back action, holding up to three
 * labelled groups of rows and an unlabelled quit card at the end. Each group appears only when its
 * inputs ask for it, and every row click goes back to the caller through a callback.
 */

@Composable
fun AdvancedSettingsContent(
    onBack: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    webSearch: com.pelberio.mika.settings.WebSearchConfig? = null,
    onOpenWebSearch: () -> Unit = {},
    sandbox: com.pelberio.mika.core.cap.sandbox.SandboxStatus? = null,
    onOpenSandbox: () -> Unit = {},
    showRecovery: Boolean = true,
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    mcpServersCount: Int? = null,
    onOpenMcpServers: () -> Unit = {},
    showRoot: Boolean = false,
    rootCommands: Boolean = false,
    onOpenRoot: () -> Unit = {},
    showDeveloper: Boolean = false,
    onOpenDeveloper: () -> Unit = {},
    onQuit: () -> Unit = {},
) {
    PageScaffold(
        title = stringResource(R.string.settings_advanced),
        onBack = onBack,
    ) {
        // An unsupported sandbox gets no row.
        val sandboxRow = sandbox?.takeIf { it !is SandboxStatus.Unsupported }
        // The Connections group appears when any connection input is present or showRoot is true.
        // rootCommands and proxyNote alone never make it appear, so with sandbox = Unsupported and
        // everything else null or false, the group is hidden.
        if (proxy != null || webSearch != null || sandboxRow != null ||
            computerAccess != null || mcpServersCount != null || showRoot
        ) {
            GroupLabel(stringResource(R.string.settings_connections))
            GroupCard {
                // The arguments are positional, so their order must match the parameter order of
                // AdvancedSettingsConnectionsGroupContent.
                AdvancedSettingsConnectionsGroupContent(
                    proxy, webSearch, sandboxRow, onOpenSandbox,
                    computerAccess, mcpServersCount,
                    showRoot, rootCommands, onOpenRoot,
                    proxyNote, onOpenProxy, onOpenWebSearch,
                    onOpenComputerAccess, onOpenMcpServers,
                )(this)
            }
        }
        if (showRecovery) {
            GroupLabel(stringResource(R.string.settings_maintenance))
            GroupCard {
                AdvancedSettingsMaintenanceGroupContent(onOpenRecovery)(this)
            }
        }
        if (showDeveloper) {
            GroupLabel(stringResource(R.string.settings_developer_group))
            GroupCard {
                AdvancedSettingsDeveloperGroupContent(onOpenDeveloper)(this)
            }
        }
        // The quit card has no label and no condition, so it is always the last card on the page.
        GroupCard {
            AdvancedSettingsQuitGroupContent(onQuit)(this)
        }
    }
}

/*
 * Builds the settings screen's status pieces: a pill for phone operations, a text label for
 * sandbox state and a summary card for prerequisite problems. StatusSummary takes the first
 * reportable problem from a Prerequisites.Check and shows either an all-ready card or a problem
 * card whose button hands that problem to the caller.
 */

@Composable
internal fun PhoneOpsPill(status: SystemStatus) {
    // Devices below Android 12 always get Unsupported; on newer devices Available needs both the
    // builtin shell Running and accessibility On, and any other mix gives Needs attention.
    if (status.sdkInt < Build.VERSION_CODES.S) {
        StatusPill(stringResource(R.string.pill_unsupported), PillTone.Neutral)
    } else if (status.builtinShell == BuiltinShellStatus.Running &&
        status.accessibility == AccessibilityState.On
    ) {
        StatusPill(stringResource(R.string.pill_available), PillTone.Ok)
    } else {
        StatusPill(stringResource(R.string.pill_needs_attention), PillTone.Warn)
    }
}

/**
 * Uses tr instead of stringResource, so it can be called outside composition; any status other
 * than Ready, Installing or Broken reads as not prepared.
 */
internal fun sandboxValue(status: SandboxStatus): String = when (status) {
    is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
    is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
    is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
    else -> tr(R.string.sandbox_not_prepared)
}

@Composable
private fun StatusSummary(
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    companionMode: Boolean = false
) {
    // FocusMayLeak is not shown in the summary card.
    val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
    // An empty problem list, or one holding only FocusMayLeak, shows the all-ready card;
    // companionMode changes only its detail text.
    if (problem == null) {
        StateCard(
            icon = MikaIcons.check,
            title = stringResource(R.string.all_ready),
            detail = stringResource(
                if (companionMode) {
                    R.string.companion_settings_all_ready_detail
                } else {
                    R.string.settings_all_ready_detail
                }
            ),
            tone = TileTone.Ok,
            modifier = Modifier.testTag("settings-status")
        )
        return
    }
    val copy = StatusCopy.banner(problem)
    StateCard(
        icon = MikaIcons.exclaim,
        title = copy.title,
        detail = copy.detail,
        tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn,
        modifier = Modifier.testTag("settings-status")
    ) {
        MikaButton(
            label = copy.link,
            onClick = remember(onProblem, problem) { { onProblem(problem) } },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small
        )
    }
}
