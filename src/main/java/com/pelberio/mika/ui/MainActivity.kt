/*
 * The single activity that hosts the Compose UI and turns every intent that reaches it into
 * observable state that MikaNavHost reads. Requests to open a conversation, the Calls tab, the
 * teach flow, a pairing link or a shared text or image come in through onCreate or onNewIntent.
 * Each one is written to a mutableStateOf field that the navigation host reacts to. Shares go
 * through receiveShare. Text becomes a draft request at once, and images are imported in shareJob.
 * The shareHandled and shareInCurrent flags survive recreation through the saved state. onStart
 * and onStop pair up the status monitor and the update watch, and perform maps each Fix value to a
 * settings screen or a phone-helper action.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.setup.PairingNotifier
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.chat.SharedDraftImporter
import com.pelberio.mika.companion.CompanionBind
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.quit.MikaQuit
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.ui.theme.appearanceDark
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.about.MikaLinks
import com.pelberio.mika.about.QrImage
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.companion.CompanionBindScreen
import com.pelberio.mika.companion.CompanionHomeScreen
import com.pelberio.mika.companion.CompanionWelcomeScreen
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.self.SelfScreen
import com.pelberio.mika.memory.MemoryOpen
import kotlinx.coroutines.CoroutineScope
import com.pelberio.mika.browser.FavoriteSite
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.self.SelfFileRequest
import com.pelberio.mika.settings.RelayConfig
import com.pelberio.mika.settings.SystemStatus

class MainActivity : ComponentActivity() {
    /**
     * A conversation the next composition should open. The single activity is
     * reused, so [setIntent] keeps it current for a later resume but the live
     * navigation state has to be driven from here.
     */
    internal var requestedConversation by mutableStateOf<String?>(null)

    /** Same one-shot pattern, for the Calls tab. */
    internal var requestedCalls by mutableStateOf(false)

    /** Open the "teach an app" flow. */
    internal var openTeach by mutableStateOf(false)

    /** A shared text or image waiting to be turned into a draft. */
    internal var requestedSharedDraft by mutableStateOf<SharedDraftRequest?>(null)
    /**
     * Whether the pending share goes into the conversation already on screen. It is false on a
     * fresh launch and true once a share arrives through onNewIntent. It is saved so that a
     * recreated activity keeps the same choice.
     */
    private var shareInCurrent = false
    /**
     * Set to true only by rejectShare and reset to false by onNewIntent. Once true, a recreated
     * activity skips receiveShare, so a rejected share is not tried and toasted a second time.
     */
    private var shareHandled = false
    /**
     * Bumped before each accepted SharedDraftRequest, so two identical shares still differ: the
     * first gets 1, the next 2. It is not saved, so it restarts from 0 after recreation.
     */
    private var shareSerial = 0L
    /**
     * The coroutine importing a shared image. It is cancelled by a newer share, by onNewIntent and
     * by onDestroy, so a stale import cannot overwrite a newer request.
     */
    private var shareJob: Job? = null

    /** A pairing token parsed from the link that opened the app. */
    internal var pendingBindToken by mutableStateOf<String?>(null)

    /**
     * Assigned in onCreate before setContent. The permission callback, onStart, onResume and
     * onStop all use it, so none of them may run before onCreate.
     */
    internal lateinit var monitor: SystemStatusMonitor

    /** Follows the background update check while the activity is started. */
    private var updateWatch: Job? = null

    /**
     * Registered as a property initializer because the launcher must exist before the activity is
     * started. perform launches it only on SDK 33 and above.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Once the system stops showing the prompt nothing in the app can
            // raise it, so route the user to the app's own settings rather than
            // letting the button do nothing.
            if (!it && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                openNotificationSettings()
            }
            // Ask the monitor now rather than waiting for the next resume to notice.
            monitor.refresh()
        }

    override fun attachBaseContext(newBase: Context) {
        // Apply the in-app language before anything inflates resources, so the
        // whole UI is in the chosen tongue without a system-wide locale change.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opt into edge-to-edge before the window is laid out so the nav bar sits
        // over our content rather than forcing a separate colour band.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // On a fresh launch, a draft parked by an earlier run is dropped. After recreation there
        // is a saved state, so the parked draft is kept for the rebuilt UI.
        if (savedInstanceState == null) {
            (application as MikaApp).chat.cancelPendingSharedDraft()
        }
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        requestedCalls = intent.getBooleanExtra(EXTRA_OPEN_CALLS, false)
        pendingBindToken = CompanionBind.parseToken(intent.data?.toString().orEmpty())
        takeTeach(intent)
        // Missing saved state or a missing key both give false.
        shareInCurrent = savedInstanceState?.getBoolean(STATE_SHARE_IN_CURRENT, false) ?: false
        shareHandled = savedInstanceState?.getBoolean(STATE_SHARE_HANDLED, false) ?: false
        // A share is read on a fresh start, or after recreation only while the intent is still a
        // send that has not been handled. rejectShare swaps the intent for a bare one, so a
        // rejected share also fails the action test.
        if (!shareHandled && (savedInstanceState == null || intent.action == Intent.ACTION_SEND)) {
            receiveShare(intent, shareInCurrent)
        }
        // Must exist before the first monitor.refresh and before the composition, which reaches it
        // through the host.
        monitor = SystemStatusMonitor(this, phone.shellControl)
        val providers = ProviderStore.get(this)
        setContent {
            // Read here so the system bars are painted from the same resolved
            // mode as the themed surfaces below them.
            val dark = appearanceDark()
            // Keep the system bar icons readable against the resolved appearance.
            LaunchedEffect(dark) {
                // The lambda reports dark, so the status bar icons switch to light on a dark
                // appearance. The effect reruns whenever dark changes.
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                    ) { dark },
                )
            }
            MikaTheme(darkTheme = dark, reducedMotion = animationsOff(this)) {
                MikaNavHost(store = providers, host = this)
            }
        }
    }

    /**
     * Any open aimed at the running instance comes in here rather than through
     * onCreate because the activity is already alive. Without this the
     * replacement intent is never read and the conversation the user just asked
     * for never opens.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val app = application as MikaApp
        // Stops an image import from an earlier share before any new state is set.
        shareJob?.cancel()
        requestedConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        requestedCalls = intent.getBooleanExtra(EXTRA_OPEN_CALLS, false)
        // An explicit jump to a conversation or the teach flow overrides a draft parked for
        // sharing.
        if (requestedConversation != null || intent.getBooleanExtra(EXTRA_OPEN_TEACH, false)) {
            app.chat.cancelPendingSharedDraft()
        }
        takeTeach(intent)
        // Only a link that carries a token replaces the pending one. Otherwise an unconsumed token
        // stays in place.
        CompanionBind.parseToken(intent.data?.toString().orEmpty())?.let { pendingBindToken = it }
        // The image of a request the UI never consumed is discarded before the request is cleared.
        requestedSharedDraft?.let { app.sharedDrafts.discard(it.draft.image) }
        requestedSharedDraft = null
        // A share into a running instance always targets the current conversation. shareHandled is
        // cleared so the new intent can be processed.
        shareInCurrent = true
        shareHandled = false
        receiveShare(intent, inCurrentConversation = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SHARE_IN_CURRENT, shareInCurrent)
        outState.putBoolean(STATE_SHARE_HANDLED, shareHandled)
    }

    /**
     * The navigation host opened [draft] as a draft, or the chat refused it. A refused draft drops
     * its staged image and fails like any rejected share.
     */
    internal fun sharedDraftOpened(accepted: Boolean, draft: SharedDraft) {
        requestedSharedDraft = null
        if (!accepted) {
            (application as MikaApp).sharedDrafts.discard(draft.image)
            rejectShare()
        }
    }

    /**
     * Marks the share as handled and replaces the activity intent with a bare one. A later
     * recreation then sees no send action, and the user gets one failure toast.
     */
    private fun rejectShare() {
        shareHandled = true
        intent = Intent(this, MainActivity::class.java)
        Toast.makeText(this, R.string.share_draft_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Intents without ACTION_SEND return at once and leave all share state untouched. Every other
     * path ends in either a SharedDraftRequest or rejectShare.
     */
    private fun receiveShare(intent: Intent, inCurrentConversation: Boolean) {
        if (intent.action != Intent.ACTION_SEND) return
        shareJob?.cancel()
        val type = intent.type.orEmpty()
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // The 100,000-character cap covers EXTRA_TEXT for every type, including the caption sent
        // with an image.
        if (text.length > 100_000) {
            rejectShare()
            return
        }
        if (type == "text/plain") {
            // Blank text, such as only spaces, counts as a failed share, not as an empty draft.
            if (text.isBlank()) {
                rejectShare()
                return
            }
            shareSerial += 1L
            requestedSharedDraft = SharedDraftRequest(
                SharedDraft("", text), shareSerial, inCurrentConversation,
            )
            return
        }
        if (type.startsWith("image/")) {
            // SDK 33 and above use the typed overload. Older releases fall back to the deprecated
            // generic call.
            val uri = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            // Only a single image is accepted; multi-item shares are rejected.
            if (uri != null && (intent.clipData?.itemCount ?: 0) <= 1) {
                // Launched in lifecycleScope, so destroying the activity also cancels the import.
                shareJob = lifecycleScope.launch {
                    val prepared = try {
                        val drafts = (application as MikaApp).sharedDrafts
                        SharedDraftImporter(this@MainActivity, drafts).image(text, uri, type)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (prepared == null) rejectShare()
                    else {
                        shareSerial += 1L
                        requestedSharedDraft = SharedDraftRequest(
                            prepared, shareSerial, inCurrentConversation,
                        )
                    }
                }
                return
            }
            rejectShare()
            return
        }
        rejectShare()
    }

    override fun onStart() {
        super.onStart()
        MikaQuit.resume(this)
        monitor.start()
        val app = application as MikaApp
        // Check for a newer release in the background; the watcher follows its
        // result while the activity is started.
        val check = app.updates.autoCheckInBackground()
        // The job is kept so onStop can cancel the watch. It is restarted on every onStart.
        updateWatch = lifecycleScope.launch { app.watchUpdates(check) }
        // Bring the MCP server up whenever the user steps into the app.
        app.mcp.ensureRunning()
    }

    override fun onResume() {
        super.onResume()
        // Some states have no callback, so the status page relies on being read
        // again every time the user comes back.
        monitor.refresh()
    }

    override fun onStop() {
        // Cancels the watch and stops the monitor before super.onStop, mirroring the order used in
        // onStart.
        updateWatch?.cancel()
        monitor.stop()
        super.onStop()
    }

    override fun onDestroy() {
        shareJob?.cancel()
        // A request the UI never consumed has its image discarded on every destroy, including a
        // configuration change.
        requestedSharedDraft?.let {
            (application as MikaApp).sharedDrafts.discard(it.draft.image)
        }
        requestedSharedDraft = null
        // Only a real finish drops the parked share; a configuration change keeps
        // it for the recreated activity.
        if (isFinishing) {
            (application as MikaApp).chat.cancelPendingSharedDraft()
        }
        super.onDestroy()
    }

    /** Looked up at the moment of each use. */
    private val phone get() = PhoneServices.of(this)

    /** Each value brings the user to exactly one place. */
    internal fun perform(fix: Fix) {
        // AddModel, OpenPhoneSetup and RepairPhoneHelper do nothing here.
        when (fix) {
            Fix.OpenAccessibility ->
                open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Fix.OpenAppInfo ->
                open(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ))
            // Below SDK 33, or when the permission is already granted, the launcher is not used
            // and the settings page opens directly.
            Fix.AllowNotifications ->
                // A system dialog only appears while asking is still allowed. Past
                // that, fall back to the settings page rather than making the
                // button look broken.
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                else openNotificationSettings()
            // The string ids select the notification channel whose settings page is opened.
            Fix.OpenAttentionChannel -> openChannelSettings("task_attention")
            Fix.OpenResultChannel -> openChannelSettings("task_result_v2")
            Fix.OpenProgressChannel -> openChannelSettings("task_progress")
            Fix.OpenPairingChannel ->
                // Create the channel immediately before opening its page.
                openChannelSettings(PairingNotifier.ensureChannel(this).id)
            // Nothing to open from here for these.
            Fix.AddModel -> {}
            Fix.OpenModels -> {}
            Fix.OpenPhoneSetup -> {}
            Fix.RepairPhoneHelper -> {}
            // Reconnect the shared shell, then retry the helper service.
            Fix.RetryPhoneHelper -> phone.pairing.scope.launch {
                phone.sharedShell.reconnect()
                phone.shellControl.retry()
            }
            // Runs in the pairing scope so it outlives this screen.
            Fix.UnpairPhoneHelper -> phone.pairing.scope.launch { phone.recovery.unpair() }
            // Each DeveloperSettings call supplies candidate intents, which openFirst tries in
            // order.
            Fix.OpenAboutPhone -> openFirst(DeveloperSettings.aboutPhone())
            Fix.OpenDeveloperOptions -> openFirst(DeveloperSettings.developerOptionsPage())
            Fix.OpenUsbDebugging -> openFirst(DeveloperSettings.usbDebuggingPage())
            Fix.OpenWirelessDebugging -> openFirst(DeveloperSettings.wirelessDebuggingPage())
            Fix.OpenWifi -> openFirst(DeveloperSettings.wifiPage())
        }
    }

    /**
     * The app-wide notification page, used directly and as the fallback for channel pages.
     */
    private fun appNotificationSettings() = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

    private fun openNotificationSettings() = open(appNotificationSettings())

    /**
     * Tries the channel page first and then the app notification page. The lambda counts an intent
     * only if it resolves and startActivity does not throw ActivityNotFoundException.
     */
    private fun openChannelSettings(channelId: String) {
        val channel = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        firstThatStarts(listOf(channel, appNotificationSettings())) { intent ->
            intent.resolveActivity(packageManager) != null && try {
                startActivity(intent); true
            } catch (ignored: ActivityNotFoundException) { false }
        }
    }

    /** Open the first intent that resolves, or the last one as a fallback. */
    private fun openFirst(intents: List<Intent>) =
        open(intents.firstOrNull { it.resolveActivity(packageManager) != null } ?: intents.last())

    /**
     * A missing target is only logged with the intent action under TAG. No toast is shown.
     */
    private fun open(intent: Intent) = try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no activity for ${intent.action}", e)
    }

    /** Take an open-teach flag from [intent]: force the tab and seed the form. */
    private fun takeTeach(intent: Intent) {
        // The extra is removed after use, so reading the same intent again, for example on
        // recreation, does not reopen the teach flow.
        if (!intent.getBooleanExtra(EXTRA_OPEN_TEACH, false)) return
        openTeach = true
        (application as MikaApp).teach.prefill(intent.getStringExtra(EXTRA_TEACH_GOAL))
        intent.removeExtra(EXTRA_OPEN_TEACH)
    }

    companion object {
        /**
         * Bundle keys for the two share flags written in onSaveInstanceState and read in onCreate.
         */
        private const val STATE_SHARE_IN_CURRENT = "share_in_current"
        private const val STATE_SHARE_HANDLED = "share_handled"

        /** The conversation to open. */
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"

        /** Present to open on the Calls tab. */
        const val EXTRA_OPEN_CALLS = "open_calls"

        /**
         * Present to open the "teach an app" flow. [EXTRA_TEACH_GOAL], if any,
         * prefills the form.
         */
        const val EXTRA_OPEN_TEACH = "open_teach"
        /**
         * Read by takeTeach and passed to prefill, which receives null when the extra is absent.
         */
        const val EXTRA_TEACH_GOAL = "teach_goal"

        private const val TAG = "MikaMain"
    }
}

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
 * The activity's navigation host: hands [host]'s pending requests to the root composable and
 * clears each one once the root has acted on it.
 */
@Composable
internal fun MikaNavHost(store: ProviderStore, host: MainActivity) {
    MikaRoot(
        store = store,
        monitor = host.monitor,
        activityFix = host::perform,
        requestedConversation = host.requestedConversation,
        onConversationOpened = { host.requestedConversation = null },
        requestedCalls = host.requestedCalls,
        onCallsOpened = { host.requestedCalls = false },
        sharedDraft = host.requestedSharedDraft,
        onSharedDraftOpened = host::sharedDraftOpened,
        openTeach = host.openTeach,
        onTeachOpened = { host.openTeach = false },
        pendingBindToken = host.pendingBindToken,
        onPendingBindConsumed = { host.pendingBindToken = null },
    )
}

/**
 * Waits for the update check [check] started, then offers what it found to the automatic updates,
 * which download it in this coroutine when they are on.
 */
private suspend fun MikaApp.watchUpdates(check: Job) {
    check.join()
    automaticUpdates.offer(updates.state.value.update)
}

/**
 * The root composable keeps a navigation stack that starts at Route.Chat (Route.Personal while the
 * personal start switch is on), and the `when` at the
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
    val personalStart = remember { FeatureFlags.get(context).personalStart() }
    val companionMode = BuildConfig.COMPANION_MODE
    val navigation = rememberNavStack(if (personalStart) Route.Personal else Route.Chat)
    // These three flows feed CompanionHomeScreen, and collecting them recomposes the root whenever
    // the relay config, the relay state or the remote agent status changes.
    val companionRelaySettings by app.mcp.relaySettings.config.collectAsState()
    val companionRelayState by app.mcp.relayState.collectAsState()
    val companionRemoteAgent by app.mcp.remoteAgentStatus.collectAsState()
    // Both values are set just before Route.Files is pushed and survive configuration changes.
    // Opening from the drawer sets true plus the chat's current id at tap time; opening from the
    // chat sets false plus the conversation it passes.
    val filesFromDrawerState = rememberSaveable { mutableStateOf(false) }
    var filesFromDrawer by filesFromDrawerState
    val filesConversationState = rememberSaveable { mutableStateOf<String?>(null) }
    var filesConversation by filesConversationState
    // This is true only while the phone setup screen was opened through `fix`, and it is cleared
    // when that screen completes outside onboarding.
    val repairingSetupState = rememberSaveable { mutableStateOf(false) }
    var repairingSetup by repairingSetupState
    // This holds null when onboarding is not running. The bind, model and phone screens compare it
    // with their own step to decide whether complete and back move onboarding along or simply pop
    // the stack.
    val onboardingStep = rememberSaveable { mutableStateOf<OnboardingStep?>(null) }
    var onboarding by onboardingStep
    var bindPrefill by rememberSaveable { mutableStateOf("") }
    // This lambda handles the model and phone setup fixes inside this navigation stack and passes
    // every other Fix to the activity. Screens receive it rather than activityFix, so that phone
    // setup also sets `repairingSetup`.
    val fix: (Fix) -> Unit = { requested -> handleFix(navigation, activityFix, repairingSetupState, requested) }
    // These ids are written right before Route.Run or Route.Source is pushed. Because they are
    // saveable, the detail screen can rebuild after a configuration change.
    val runIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var runId by runIdState
    val sourceRunIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var sourceRunId by sourceRunIdState
    val sourceLegacyTextState = rememberSaveable { mutableStateOf<String?>(null) }
    var sourceLegacyText by sourceLegacyTextState
    val systemStatusState = monitor.status.collectAsState()
    val systemStatus by systemStatusState
    val providerRoles by store.roles.collectAsState()
    val requiresLocalModel = false
    val providerRoleAnswer = providerRoles.main
    val mainProviderReady = true
    // This is recomputed on every recomposition from the latest system status, and the chat
    // screens receive it as startState.
    val startState = Prerequisites.check(systemStatus, mainProviderReady)
    val updateStateState = app.updates.state.collectAsState()
    val updateState by updateStateState
    val automaticUpdatesState = app.automaticUpdates.enabled.collectAsState()
    val automaticUpdates by automaticUpdatesState
    val updateApplyState = app.automaticUpdates.ready.collectAsState()
    val updateApply by updateApplyState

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
    // The self-UI openers, bound to this navigation stack and context.
    fun openSelfUrl(url: String, newTab: Boolean, show: Boolean) = openSelfUrl(navigation, context, url, newTab, show)
    fun openSelfLogin(host: String) = openSelfLogin(navigation, context, host)
    suspend fun openSelfFile(request: SelfFileRequest) = openSelfFile(context, request)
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
    // Onboarding's inputs and step changes, bound to this root's state.
    fun onboardingInputs() = onboardingInputs(
        store, onboardingState, companionMode, phoneSetup, requiresLocalModel, systemStatus, companionRelaySettings,
    )
    fun goOnboarding(step: OnboardingStep?) = goOnboarding(navigation, onboardingStep, repairingSetupState, step)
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
    val phonePromptState = phoneSetup.needed.collectAsState()
    val phonePrompt by phonePromptState
    // The handler is enabled only while the stack can go back. At the root, the system back
    // gesture therefore falls through to the activity's default behaviour.
    BackHandler(enabled = navigation.canGoBack) { navigation.back() }
    val back = { navigation.back() }
    // The holder is keyed by route name further down, so Chat and Personal keep separate saved UI
    // state while sharing one composable tree.
    val savedStateHolder = rememberSaveableStateHolder()
    when (val current = navigation.current) {
        // During the Phone onboarding step, closing ends onboarding. Otherwise it ends the repair
        // and pops back to the screen that opened setup.
        Route.PhoneSetup -> PhoneSetupScreen(
            status = systemStatus,
            repair = repairingSetup,
            onFix = fix,
            onboarding = onboarding == OnboardingStep.Phone,
            onClose = {
                if (onboarding != OnboardingStep.Phone) repairingSetup = false
                phoneSetupDone(phoneSetup, navigation, onboardingStep, repairingSetupState)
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
                    if (inOnboarding) onboardingState.markModelSetupDone()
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
                        // The chat or the personal agent, with the update capsule over it.
                        MikaRootContent(
                            updateApplyState, automaticUpdatesState, updateStateState, navigation, app, memoryRuntime,
                            startState, context, filesFromDrawerState, filesConversationState, runIdState, fix,
                            sourceRunIdState, sourceLegacyTextState, phonePromptState, systemStatusState,
                        ).Compose(openDrawer)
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
                status = systemStatus,
                androidRelease = release,
                onFix = fix,
                onBack = back,
                onOpenModels = { navigation.push(Route.Models) },
                onOpenMemory = { navigation.push(Route.Memory) },
                autonomous = autonomous,
                onAutonomous = app.approvalControl::setAutonomous,
                updateVersion = updateState.update?.version,
                onOpenAbout = { navigation.push(Route.About) },
                mcpServers = app.mcpServers,
            )
        }

        Route.Models -> ModelsScreen(
            store = store,
            onBack = back,
            onOpenSpeech = { navigation.push(Route.SpeechModel) },
            onOpenUsage = { navigation.push(Route.Usage) },
        )

        // The billing link opens in an external browser via openInBrowser.
        Route.Usage -> UsageScreen(
            usage = app.usage,
            store = store,
            back = back,
            openBilling = { url -> openInBrowser(context, url) },
        )

        Route.SpeechModel -> SpeechModelScreen(store = store, onBack = back)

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
                    version = BuildConfig.VERSION_NAME,
                    commit = BuildConfig.GIT_HASH,
                )
            ) }
            // The diagnostic report is produced only when the screen asks for it, using the latest
            // system status.
            AboutScreen(
                versionName = BuildConfig.VERSION_NAME,
                build = BuildConfig.GIT_HASH,
                beta = false,
                update = about,
                issueUrl = detailedInstall,
                onCheck = app.updates::checkInBackground,
                onOpenUrl = { url -> openInBrowser(context, url) },
                onSaveQr = { QrImage.saveToPictures(context) },
                onOpenLicense = { navigation.push(Route.License) },
                onBack = back,
                diagnostics = { detailedSystemStatus(context, systemStatus) },
                autoUpdate = automaticUpdates,
                onAutoUpdate = app.automaticUpdates::setEnabled,
            )
        }

        Route.License -> LicensesScreen(onBack = back)

        Route.Browser -> {
            val browser = remember { UserBrowser.of(context) }
            BrowserScreen(
                browser = browser,
                onBack = back,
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
                { openSelfLogin(it) },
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
                onBack = back,
                calling = true,
            )
        }
    }
}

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


private fun mikaRootWelcomeStep(
    store: ProviderStore,
    onboardingState: OnboardingState,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    statusDelegate: State<SystemStatus>,
    relayConfigDelegate: State<RelayConfig>,
    nav: NavStack,
    onboardingDelegate: MutableState<OnboardingStep?>,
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
    relayConfigDelegate: State<RelayConfig>,
    onboardingDelegate: MutableState<OnboardingStep?>,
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
    relayConfigDelegate: State<RelayConfig>,
    onboardingDelegate: MutableState<OnboardingStep?>,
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

private fun mikaRootStatus(statusDelegate: State<SystemStatus>): SystemStatus = statusDelegate.value

private fun mikaRootOnboardingInputs(
    store: ProviderStore,
    onboardingState: OnboardingState,
    companionMode: Boolean,
    phoneSetup: PhoneSetupPrompt,
    requiresLocalModel: Boolean,
    statusDelegate: State<SystemStatus>,
    relayConfigDelegate: State<RelayConfig>,
): Onboarding.Inputs = onboardingInputs(
    store, onboardingState, companionMode, phoneSetup, requiresLocalModel,
    statusDelegate.value, relayConfigDelegate.value,
)

private fun mikaRootGoOnboarding(
    nav: NavStack,
    onboardingDelegate: MutableState<OnboardingStep?>,
    setupRepairDelegate: MutableState<Boolean>,
    step: OnboardingStep?,
) = goOnboarding(nav, onboardingDelegate, setupRepairDelegate, step)

private fun mikaRootCompanionBlock(statusDelegate: State<SystemStatus>, context: Context) {
    detailedSystemStatus(context, mikaRootStatus(statusDelegate))
}

// Clears the saved routes and recounts them off the main thread.
private suspend fun mikaRootRouteCountBlock(routeStore: FileRouteStore, routeCountDelegate: MutableState<Int?>) {
    mikaRootSetRouteCount(routeCountDelegate, withContext(Dispatchers.IO) {
        routeStore.clear()
        routeStore.count()
    })
}

/** The full diagnostics report for [status], also written to the log for a later bug report. */
private fun detailedSystemStatus(context: Context, status: SystemStatus): String =
    Diagnostics.render(DiagnosticsCollector.collect(context, status)).also { Log.i("MikaDiagnostics", it) }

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

/*
 * Routes setup fixes, self-initiated file and browser requests, and onboarding steps onto the
 * NavStack. A shared setupRepair flag is written before every push or show of the phone setup
 * route, so it always matches how that route was entered. Onboarding progress is held in a
 * nullable step state, where null means onboarding is over. goOnboarding writes that state and
 * swaps the visible route, and phoneSetupDone decides whether finishing phone setup ends
 * onboarding or only pops back.
 */


// Model and phone setup fixes are handled by navigation here; every other fix goes to the activity.
private fun handleFix(nav: NavStack, activityFix: (Fix) -> Unit, setupRepair: MutableState<Boolean>, fix: Fix) {
    when (fix) {
        Fix.AddModel, Fix.OpenModels -> nav.push(Route.Models)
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
    hasMainModel = store.roles.value.main != null,
    modelSetupDone = onboardingState.modelSetupDone() || companionMode,
    phoneNeeded = status.builtinShell != BuiltinShellStatus.Running && status.sdkInt >= Build.VERSION_CODES.S,
    phoneGuideSeen = phoneSetup.guideSeen(),
    requiresLocalModel = requiresLocalModel,
    hubPaired = relayConfig.paired,
)

private fun goOnboarding(nav: NavStack, onboarding: MutableState<OnboardingStep?>, setupRepair: MutableState<Boolean>, step: OnboardingStep?) {
    onboarding.value = step
    when (step) {
        // A null step resets the stack, which ends onboarding.
        null -> nav.reset()
        OnboardingStep.Welcome -> nav.show(Route.Welcome)
        OnboardingStep.Model -> nav.show(Route.ModelSetup)
        OnboardingStep.Bind -> nav.show(Route.CompanionBind)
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
