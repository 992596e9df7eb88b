package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.about.MikaLinks
import com.pelberio.mika.about.QrImage
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.companion.CompanionBindScreen
import com.pelberio.mika.companion.CompanionHomeScreen
import com.pelberio.mika.companion.CompanionWelcomeScreen
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds an ACTION_VIEW intent with the BROWSABLE category, so only activities that declare they
 * can be opened from a link will take it. The chat links, the billing page and the About page all
 * open through here.
 */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        )
    } catch (e: ActivityNotFoundException) {
        // When no such activity exists, startActivity throws ActivityNotFoundException and a short
        // toast appears instead of a crash. The caller gets no return value, so it cannot tell
        // that the link failed to open.
        Toast.makeText(context, AboutCopy.NO_BROWSER, Toast.LENGTH_SHORT).show()
    }
}

// Tries the candidates in order and stops at the first one that starts.
fun <T> firstThatStarts(candidates: List<T>, start: (T) -> Boolean): Boolean =
    candidates.any { start(it) }

/**
 * The root composable keeps a navigation stack that starts at Route.Chat, and the `when` at the
 * end draws the screen for the current route. Outside requests arrive as parameters: a
 * conversation, the calls screen, a shared draft, teach or a bind token. Each is handled in a
 * LaunchedEffect keyed on it, which navigates and then calls the matching callback so the host can
 * clear the request.
 */
@Composable
private fun MikaRoot(
    store: ProviderStore,
    monitor: SystemStatusMonitor,
    activityFix: (Fix) -> Unit,
    requestedConversation: String?,
    onConversationOpened: () -> Unit,
    requestedCalls: Boolean,
    onCallsOpened: () -> Unit,
    sharedDraft: SharedDraftRequest?,
    onSharedDraftOpened: (Boolean, SharedDraft) -> Unit,
    openTeach: Boolean,
    onTeachOpened: () -> Unit,
    pendingBindToken: String? = null,
    onPendingBindConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The application context must be a MikaApp, or this cast throws ClassCastException; every
    // service below is reached through `app`.
    val app = context.applicationContext as MikaApp
    remember { FeatureFlags.get(context).personalStart() }
    val companionMode = true
    val navigation = rememberNavStack(Route.Chat)
    // These three flows feed CompanionHomeScreen, and collecting them recomposes the root whenever
    // the relay config, the relay state or the remote agent status changes.
    val companionRelaySettings by app.mcp.relaySettings.config.collectAsState()
    val companionRelayState by app.mcp.relayState.collectAsState()
    val companionRemoteAgent by app.mcp.remoteAgentStatus.collectAsState()
    // Both values are set just before Route.Files is pushed and survive configuration changes.
    // Opening from the drawer sets true plus the chat's current id at tap time; opening from the
    // chat sets false plus the conversation it passes.
    var filesFromDrawer by rememberSaveable { mutableStateOf(false) }
    var filesConversation by rememberSaveable { mutableStateOf<String?>(null) }
    // This is true only while the phone setup screen was opened through `fix`, and it is cleared
    // when that screen completes outside onboarding.
    var repairingSetup by rememberSaveable { mutableStateOf(false) }
    // This holds null when onboarding is not running. The bind, model and phone screens compare it
    // with their own step to decide whether complete and back move onboarding along or simply pop
    // the stack.
    var onboarding by rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    var bindPrefill by rememberSaveable { mutableStateOf("") }
    // This lambda handles OpenPhoneSetup inside this navigation stack and passes every other Fix
    // to the activity. Screens receive it rather than activityFix, so that phone setup also sets
    // `repairingSetup`.
    val fix: (Fix) -> Unit = { requested ->
        if (requested == Fix.OpenPhoneSetup) {
            repairingSetup = true
            navigation.show(Route.PhoneSetup)
        } else {
            activityFix(requested)
        }
    }
    // These ids are written right before Route.Run or Route.Source is pushed. Because they are
    // saveable, the detail screen can rebuild after a configuration change.
    var runId by rememberSaveable { mutableStateOf<String?>(null) }
    var sourceRunId by rememberSaveable { mutableStateOf<String?>(null) }
    var sourceLegacyText by rememberSaveable { mutableStateOf<String?>(null) }
    val systemStatus by monitor.status.collectAsState()
    val providerRoles by store.roles.collectAsState()
    val requiresLocalModel = false
    val providerRoleAnswer = providerRoles.main
    val mainProviderReady = true
    // This is recomputed on every recomposition from the latest system status, and the chat
    // screens receive it as startState.
    val startState = Prerequisites.check(systemStatus, mainProviderReady)
    val updateState by app.updates.state.collectAsState()
    val automaticUpdates by app.automaticUpdates.enabled.collectAsState()
    val updateApply by app.automaticUpdates.ready.collectAsState()

    // The personal conversation has its own route; any other id opens in the chat.
    LaunchedEffect(requestedConversation) {
        // A null value means no request. Because the effect is keyed on the value, a repeated id
        // only runs again after the host has cleared it in between.
        if (requestedConversation != null) {
            // The id "personal-main" goes to its own route. Any other id, for example "abc", is
            // opened in the chat, and the stack is reset so that the chat is on top.
            if (requestedConversation == "personal-main") navigation.show(Route.Personal)
            else {
                app.chat.openConversation(requestedConversation)
                navigation.reset()
            }
            // This is called in both branches, so the host always learns that the request was
            // handled.
            onConversationOpened()
        }
    }
    LaunchedEffect(requestedCalls) {
        // The calls screen is pushed on top of whatever is showing, so back returns to that
        // screen.
        if (requestedCalls) {
            navigation.push(Route.Calls)
            onCallsOpened()
        }
    }
    LaunchedEffect(sharedDraft) {
        val draft = sharedDraft?.draft
        if (draft != null) {
            // openSharedDraft reports whether the draft was taken. The stack is reset to the chat
            // only when it was, and the callback receives both the outcome and the draft so the
            // host can react to a refusal.
            val accepted = app.chat.openSharedDraft(draft, sharedDraft.inCurrentConversation)
            if (accepted) navigation.reset()
            onSharedDraftOpened(accepted, draft)
        }
    }
    // The model may ask the UI to open a page, a login, a file or a screen.
    val uiRequest by app.selfUi.request.collectAsState()
    // The effect is keyed on the request id, so a new request runs even when its fields match the
    // last one. Fields are checked in the order url, loginHost, file, screen, and only the first
    // non-null one acts: a request with both a url and a file opens just the url.
    LaunchedEffect(uiRequest?.id) {
        val request = uiRequest ?: return@LaunchedEffect
        if (request.url != null) {
            openSelfUrl(request.url, request.newTab, request.show)
        } else if (request.loginHost != null) {
            openSelfLogin(request.loginHost)
        } else if (request.file != null) {
            openSelfFile(request.file)
        } else if (request.screen != null) {
            // The requested screen is mapped to a route and pushed, so back returns to where the
            // user was.
            navigation.push(request.screen.route())
        }
        // The request is always marked consumed by id, even when none of its fields matched.
        app.selfUi.consumed(request.id)
    }

    // The Android release string is read once per composition and passed to Settings.
    val release = remember { Build.VERSION.RELEASE }
    val memoryRuntime = remember { MemoryRuntime.of(context) }
    val phoneSetup = remember { PhoneServices.of(context).setupPrompt }
    // Any non-null open request pushes Route.Memory. That route reads the request to choose its
    // segment, and its exit clears the request, so an equal later request changes the key again
    // and pushes once more.
    val memoryOpen by memoryRuntime.openRequest.collectAsState()
    LaunchedEffect(memoryOpen) {
        if (memoryOpen != null) navigation.push(Route.Memory)
    }
    // A teach request pushes Route.Teach and then tells the host it was handled.
    LaunchedEffect(openTeach) {
        if (openTeach) {
            navigation.push(Route.Teach)
            onTeachOpened()
        }
    }
    val onboardingState = remember { OnboardingState(context) }
    // Onboarding starts on first composition only, and not when a conversation was requested.
    LaunchedEffect(Unit) { if (onboarding == null && requestedConversation == null && navigation.current != Route.Personal) {
        // Onboarding begins only when Onboarding.start returns a step; a null result leaves the
        // chat showing.
        val initial = Onboarding.start(onboardingInputs())
        if (initial != null) goOnboarding(initial)
    } }
    // A bind token prefills the bind screen and sets the step to Bind, which makes that screen's
    // complete and back take the onboarding path. The host is then told that the token was
    // consumed.
    LaunchedEffect(pendingBindToken) {
        val token = pendingBindToken ?: return@LaunchedEffect
        if (!companionMode) return@LaunchedEffect
        bindPrefill = token
        onboarding = OnboardingStep.Bind
        navigation.show(Route.CompanionBind)
        onPendingBindConsumed()
    }

    // This flag reaches ChatScreen as phoneSetupNeeded.
    val phonePrompt by phoneSetup.needed.collectAsState()
    // The handler is enabled only while the stack can go back. At the root, the system back
    // gesture therefore falls through to the activity's default behaviour.
    BackHandler(enabled = navigation.canGoBack) { navigation.back() }
    val back = { navigation.back() }
    // The holder is keyed by route name further down, so Chat and Personal keep separate saved UI
    // state while sharing one composable tree.
    val savedStateHolder = rememberSaveableStateHolder()
    when (val current = navigation.current) {
        // During the Phone onboarding step, completing moves on to the Model step. Otherwise it
        // ends the repair and pops back to the screen that opened setup.
        Route.PhoneSetup -> PhoneSetupScreen(
            status = systemStatus,
            repairing = repairingSetup,
            fix = fix,
            onboarding = onboarding == OnboardingStep.Phone,
            complete = {
                if (onboarding == OnboardingStep.Phone) goOnboarding(OnboardingStep.Model)
                else {
                    repairingSetup = false
                    navigation.back()
                }
            },
        )

        // Continue asks Onboarding.next what follows Welcome given the current inputs.
        Route.Welcome -> CompanionWelcomeScreen(
            onContinue = {
                goOnboarding(Onboarding.next(OnboardingStep.Welcome, onboardingInputs()))
            },
        )

        Route.CompanionBind -> {
            // In onboarding, complete asks Onboarding.next for the step after Bind and back
            // returns to Welcome. Outside onboarding, both simply pop the stack.
            val inOnboarding = onboarding == OnboardingStep.Bind
            CompanionBindScreen(
                onboarding = inOnboarding,
                initialBindText = bindPrefill,
                onPair = { app.mcp.pairCompanionBind(it) },
                complete = {
                    if (inOnboarding) goOnboarding(Onboarding.next(OnboardingStep.Bind, onboardingInputs()))
                    else navigation.back()
                },
                back = {
                    if (inOnboarding) goOnboarding(OnboardingStep.Welcome)
                    else navigation.back()
                },
            )
        }

        Route.ModelSetup -> {
            // This follows the same pattern as the bind screen: in onboarding, back goes to
            // Welcome rather than to the previous step, and complete asks Onboarding.next.
            val inOnboarding = onboarding == OnboardingStep.Model
            ModelSetupScreen(
                store = store,
                onboarding = inOnboarding,
                back = {
                    if (inOnboarding) goOnboarding(OnboardingStep.Welcome)
                    else navigation.back()
                },
                complete = {
                    if (inOnboarding) goOnboarding(Onboarding.next(OnboardingStep.Model, onboardingInputs()))
                    else navigation.back()
                },
            )
        }

        // One destination serves both the conversation route and the personal chat.
        Route.Chat, Route.Personal -> {
            // The companion home screen is shown only for Route.Chat outside onboarding.
            // Route.Personal, or Chat while onboarding is running, falls through to the chat with
            // a drawer.
            if (current == Route.Chat && onboarding == null) {
                // The diagnostic below runs in this scope, so it is cancelled when the home screen
                // leaves composition.
                val pairingScope = rememberCoroutineScope()
                CompanionHomeScreen(
                    status = systemStatus,
                    paired = companionRelaySettings.paired,
                    relay = companionRelayState,
                    remoteAgent = companionRemoteAgent,
                    openSettings = { navigation.push(Route.Settings) },
                    openPhoneSetup = { fix(Fix.OpenPhoneSetup) },
                    openBind = { navigation.push(Route.CompanionBind) },
                    allowNotifications = { fix(Fix.AllowNotifications) },
                    openAttentionChannel = { fix(Fix.OpenAttentionChannel) },
                    resetRemoteAgent = {
                        app.mcp.resetRemoteAgentSession()
                        Toast.makeText(context, R.string.companion_remote_mcp_reset_toast, Toast.LENGTH_SHORT).show()
                    },
                    runPhoneDiagnostic = {
                        pairingScope.launch { detailedSystemStatus(context, systemStatus) }
                    },
                )
            } else {
                // Keying the saved state by route name keeps drafts and scroll positions apart
                // when switching between Chat and Personal.
                savedStateHolder.SaveableStateProvider(navigation.current.name) {
                    // The chat is refreshed each time the lifecycle reaches STARTED, such as on
                    // return to the foreground. There is nothing to undo on stop, so the stop
                    // block is empty.
                    LifecycleStartEffect(Unit) {
                        app.chat.refresh()
                        onStopOrDispose { }
                    }
                    val conversationStore = ConversationStore.shared(context)
                    // Drawer entries use pushFromDrawer, and the Files entry also records the
                    // current conversation id at tap time. The list, title and search lambdas
                    // fetch the shared ConversationStore when they are called.
                    ChatWithDrawer(
                        chat = app.chat,
                        startState = startState,
                        reduceMotion = MikaTheme.reduceMotion,
                        conversations = { ConversationStore.shared(context).list() },
                        conversationChanges = conversationStore.changes,
                        conversationTitle = { ConversationStore.shared(context).title(it) },
                        search = ConversationStore.shared(context).search,
                        openPlans = { navigation.pushFromDrawer(Route.Plans) },
                        openMemory = { navigation.pushFromDrawer(Route.Memory) },
                        openBrowser = { navigation.pushFromDrawer(Route.Browser) },
                        openFiles = {
                            filesFromDrawer = true
                            filesConversation = app.chat.ui.value.conversationId
                            navigation.pushFromDrawer(Route.Files)
                        },
                        openScreens = { navigation.pushFromDrawer(Route.Screens) },
                        openSettings = { navigation.pushFromDrawer(Route.Settings) },
                        openAbout = { navigation.pushFromDrawer(Route.About) },
                        drawerDot = AboutCopy.drawerDot(updateState),
                        reopenDrawer = navigation.reopenDrawer,
                        onDrawerReopened = navigation::drawerReopened,
                        openPersonal = { navigation.show(Route.Personal) },
                        onResetHandled = navigation::resetHandled,
                        resetSerial = navigation.resetSerial,
                    ) { openDrawer ->
                        ChatScreen(
                            chat = app.chat,
                            startState = startState,
                            status = systemStatus,
                            phoneSetupNeeded = phonePrompt,
                            update = updateState,
                            automaticUpdates = automaticUpdates,
                            updateReady = updateApply,
                            memory = memoryRuntime,
                            openDrawer = openDrawer,
                            fix = fix,
                            openRun = { id ->
                                runId = id
                                navigation.push(Route.Run)
                            },
                            openSource = { id, text ->
                                sourceRunId = id
                                sourceLegacyText = text
                                navigation.push(Route.Source)
                            },
                            openFiles = { conversation ->
                                filesFromDrawer = false
                                filesConversation = conversation
                                navigation.push(Route.Files)
                            },
                            openUrl = { url -> openInBrowser(context, url) },
                        )
                    }
                }
            }
        }

        Route.Settings -> {
            // The autonomy level is collected only while Settings is showing. It is read from
            // `app.approvals` but written through `app.approvalControl`.
            val autonomous by app.approvals.autonomous.collectAsState()
            SettingsScreen(
                store = store,
                systemStatus = systemStatus,
                androidVersion = release,
                fix = fix,
                back = back,
                openModels = { navigation.push(Route.Models) },
                openRuntime = { navigation.push(Route.Memory) },
                autonomousLevel = autonomous,
                setAutonomousLevel = app.approvalControl::setAutonomous,
                availableUpdate = updateState.update?.version,
                about = { navigation.push(Route.About) },
                mcpServers = app.mcpServers,
            )
        }

        Route.Models -> ModelsScreen(
            store = store,
            back = back,
            openSpeechModels = { navigation.push(Route.SpeechModel) },
            openUsage = { navigation.push(Route.Usage) },
        )

        // The billing link opens in an external browser via openInBrowser.
        Route.Usage -> UsageScreen(
            usage = app.usage,
            store = store,
            back = back,
            openBilling = { url -> openInBrowser(context, url) },
        )

        Route.SpeechModel -> SpeechModelScreen(store = store, back = back)

        Route.About -> {
            val about = updateState
            // The issue link is built once from the device's Build fields and the fixed build
            // identifiers, and it is not rebuilt on recomposition.
            val detailedInstall = remember { MikaLinks.issueUrl(
                MikaLinks.Device(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    androidRelease = Build.VERSION.RELEASE,
                    api = Build.VERSION.SDK_INT,
                    version = "0.1.42",
                    commit = "807d687",
                )
            ) }
            // The diagnostic report is produced only when the screen asks for it, using the latest
            // system status.
            AboutScreen(
                version = "0.1.42",
                commit = "807d687",
                canReportDetailedDiagnostic = true,
                update = about,
                detailedInstallIssueUrl = detailedInstall,
                checkUpdate = app.updates::checkInBackground,
                openUrl = { url -> openInBrowser(context, url) },
                saveQrCode = { QrImage.saveToPictures(context) },
                openLicenses = { navigation.push(Route.License) },
                back = back,
                diagnosticReport = { detailedSystemStatus(context, systemStatus) },
                automaticUpdates = automaticUpdates,
                setAutomaticUpdates = app.automaticUpdates::setEnabled,
            )
        }

        Route.License -> LicensesScreen(back = back)

        Route.Browser -> {
            val browser = remember { UserBrowser.of(context) }
            BrowserScreen(
                browser = browser,
                back = back,
            )
        }

        // After asking the chat to open the conversation, the lambda compares the chat's current
        // id with the requested one. Only on a match does it reset the stack and return true; if
        // opening "x" leaves the id at "y", it returns false and the files screen stays.
        Route.Files -> FileLibraryScreen(
            chat = app.chat,
            activeConversationId = filesConversation,
            browseAllConversations = filesFromDrawer,
            back = back,
            openConversation = { id -> app.chat.openConversation(id); (app.chat.ui.value.conversationId == id).also { if (it) navigation.reset() } },
            openConversationAt = { id, target -> app.chat.openConversationAt(id, target); (app.chat.ui.value.conversationId == id).also { if (it) navigation.reset() } },
        )

        Route.Memory -> {
            val siteRegistry = remember { WebSites.registry(context) }
            val knownSites by siteRegistry.entries.collectAsState()
            val webSites = WebSitesState(
                knownSites,
                { WebHandover.showLogin(context, it) },
                { WebSites.login(context).logout(it) },
                { WebSites.logoutAll(context) },
            )
            // routeCount stays null until the IO count finishes, so the screen receives null while
            // it loads.
            val routeStore = remember { FileRouteStore.shared(context) }
            var routeCount by remember { mutableStateOf<Int?>(null) }
            val storageScope = rememberCoroutineScope()
            LaunchedEffect(Unit) {
                routeCount = withContext(Dispatchers.IO) { routeStore.count() }
            }
            // The model stays null until memoryRuntime.load finishes on the IO dispatcher. The
            // screen is not drawn until then.
            val memory by produceState<MemoryViewModel?>(null) {
                value = withContext(Dispatchers.IO) { memoryRuntime.load(storageScope, app) }
            }
            memory?.let { model ->
                LaunchedEffect(model) {
                    memoryRuntime.openRequest.value?.let { request ->
                        model.select(if (request.draftId != null) Segment.Pending else Segment.Skills)
                    }
                }
                MemoryDataScreen(
                    viewModel = model,
                    sites = webSites,
                    routeCount = routeCount,
                    clearRoutes = {
                        storageScope.launch {
                            // Clearing and recounting run in one IO block, so the number shown
                            // always reflects the store after the clear.
                            routeCount = withContext(Dispatchers.IO) {
                                routeStore.clear()
                                routeStore.count()
                            }
                        }
                    },
                    exit = { memoryRuntime.requestOpen(null); navigation.back() },
                )
            }
        }

        // Without a run id there is nothing to show, so the route closes itself.
        Route.Run -> {
            val timelineRun = runId
            // The view model is rebuilt only when the run id changes. A run counts as running
            // while its id appears among the live task runs.
            val runTimeline = remember(timelineRun) { timelineRun?.let { id ->
                RunTimelineViewModel(
                    RunStore(context = context),
                    id,
                    usedMemoryTexts = app.chat::usedMemoryTexts,
                    isRunning = { run -> app.taskState.runs.value.any { it.runId.value == run } },
                )
            } }
            runTimeline?.let {
                RunTimelineScreen(
                    viewModel = it,
                    back = back,
                )
            } ?: LaunchedEffect(Unit) { navigation.back() }
        }
        Route.Source -> {
            // The source model is keyed on both values, because the run id may be null with only
            // legacy text. A sender is shown by its app label.
            val sourceModel = remember(sourceRunId, sourceLegacyText) { SourceViewModel(
                RunStore(context = context),
                runId = sourceRunId,
                legacyText = sourceLegacyText,
                sourceName = { sender -> ConfirmationNotifier.appLabel(context, sender) },
            ) }
            SourceScreen(viewModel = sourceModel, back = back)
        }

        // Unlike Files, this opens the conversation and resets the stack without checking whether
        // the chat switched.
        Route.Plans -> PlansScreen(
            context = context,
            back = back,
            openConversation = { id -> app.chat.openConversation(id); navigation.reset() },
        )

        Route.Teach -> TeachScreen(
            teach = app.teach,
            back = navigation::back,
            openApproval = {
                memoryRuntime.requestOpen(app.teach.reviewRequest())
                navigation.push(Route.Memory)
            },
        )

        Route.Screens -> ScreensScreen(
            tasks = app.taskState,
            back = back,
            openConversation = { id -> app.chat.openConversation(id); navigation.reset() },
        )

        // The calls settings are always shown with `calling` set to true.
        Route.Calls -> {
            CallSettingsScreen(
                calls = app.calls,
                back = back,
                calling = true,
            )
        }
    }
}
