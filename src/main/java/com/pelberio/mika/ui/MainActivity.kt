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
