/*
 * Coordinates call handling at runtime: it merges the call settings, whether the background
 * standby service is running and the call history into one eagerly shared state, and it starts and
 * stops that foreground service. Starting standby is a handshake. requestCallForegroundService
 * marks a start as pending under a fresh random id, and the service later reports back through
 * onStandbyStarted or onStandbyStartFailed, or a five-second timer fails the start. Public actions
 * run through onMain and suspend on state until the pending flag clears before they read the
 * outcome. The nested Work class holds the bookkeeping for one call: timers, phase flows, who
 * controls the call and a finish that can be claimed only once.
 */
package com.pelberio.mika.calls

import android.app.KeyguardManager
import android.os.PowerManager
import android.os.UserManager
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.pelberio.mika.MikaApp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CallRuntime internal constructor(private val app: MikaApp) {
    val settings = CallSettings(app)
    val history = settings.history
    /**
     * SupervisorJob stops one failing child, such as the start timeout, from cancelling its
     * siblings, and Main.immediate runs on the main thread without redispatching when the caller
     * is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Work? = null
    private var standbyService: CallStandbyService? = null
    /**
     * standbyStarting is true from the moment a start is requested until the service confirms it
     * or the start fails; standbyStartError keeps the last failure text so callers can report it
     * afterwards.
     */
    private var standbyStarting = false
    private var standbyIncomingRequested = false
    private var standbyStartId: String? = null
    private var standbyStartError: String? = null
    private var standbyStartTimeout: Job? = null
    private var lockedDialTypingStarter: LockedDialTypingStarter? = null
    private val standbyRunning = MutableStateFlow(false)

    internal val foregroundWake = ForegroundCallWake(app)
    /**
     * The extra buffer lets up to four signals be emitted without suspending while collectors are
     * busy.
     */
    internal val signals = MutableSharedFlow<CallSignal>(extraBufferCapacity = 4)
    internal val autoAnswer = AutoAnswerPipeline(this)
    internal val deviceAnswer = DeviceCallControl(this)
    internal var lockedDial: PendingLockedDial? = null
    internal fun isLockedDialTypingStarter(starter: LockedDialTypingStarter): Boolean = lockedDialTypingStarter === starter

    /**
     * Each access queries the system again and may yield null.
     */
    private val telecom: TelecomManager?
        get() = app.getSystemService(TelecomManager::class.java)

    private val telephony: TelephonyManager?
        get() = app.getSystemService(TelephonyManager::class.java)

    /**
     * userUnlocked() is read only when one of the three inputs emits, so a change in unlock state
     * alone does not refresh this value. Until the first combination, the state reports everything
     * as false with empty history.
     */
    val state: StateFlow<CallRuntimeState> = combine(settings.state, standbyRunning, settings.history) { config, standbyRunning, history ->
        CallRuntimeState(config.enabled, standbyRunning, userUnlocked(), history)
    }.stateIn(scope, SharingStarted.Eagerly, CallRuntimeState(running = false, standbyRunning = false, userUnlocked = false, history = emptyList()))

    /**
     * Cheap preconditions run first. An already running standby returns success before the
     * pending-start check, and authorization is persisted before the service is asked to start.
     */
    suspend fun startBackgroundStandby(): CallActionResult = onMain {
        val s = settings.state.value
        if (!interactiveForeground() || !userUnlocked()) return@onMain fail("请解锁手机并在电话页面启动后台待命")
        if (!CallStandbyPolicy.optedIn(s, userUnlocked())) return@onMain fail("请先开启自动接听并完成通话配置")
        val blocked = autoAnswerBlocker(s)
        if (blocked != null) return@onMain fail(blocked)
        if (!CallStandbyService.notificationsAvailable(app, needed = true)) return@onMain fail("请允许后台待命通知")
        if (isIncomingStandbyRunning()) return@onMain ok("后台待命已启动")
        if (standbyStarting) return@onMain fail("Android 正在启动后台待命")
        if (!settings.authorizeBackgroundStandby()) return@onMain fail("无法保存后台接听授权，请重试")
        if (!requestCallForegroundService(incoming = true)) return@onMain fail(standbyStartError ?: "后台待命未启动")
        // The predicate reads the field rather than the emitted value, so this resumes on the
        // first emission of state after the start settles. If the start has already settled, it
        // returns at once on the current value.
        state.first { !standbyStarting }
        if (isIncomingStandbyRunning()) ok("后台待命已启动") else fail(standbyStartError ?: "后台待命未启动")
    }

    private fun requestCallForegroundService(incoming: Boolean): Boolean {
        // While a start is pending, a non-incoming request simply joins it, but an incoming
        // request succeeds only if the pending start was also incoming. For example, a pending
        // locked-dial start makes startBackgroundStandby fail here.
        if (standbyStarting) return !incoming || standbyIncomingRequested
        standbyIncomingRequested = incoming
        standbyStarting = true
        standbyStartError = null
        // The random id lets isStandbyStartRequested accept only the service start that belongs to
        // this request.
        val id = UUID.randomUUID().toString().also { standbyStartId = it }
        publish()
        val started = runCatching {
            val intent = CallStandbyService.startIntent(app, id)
            // A running service just receives the intent again. Otherwise the start goes through
            // startForegroundService, which on Android obliges the service to enter the foreground
            // promptly. Any exception from the system turns into a null result.
            if (standbyService != null) app.startService(intent) else app.startForegroundService(intent)
        }.getOrNull()
        if (started == null) {
            onStandbyStartFailed("Android 未允许启动后台待命，请在应用中重试")
            return false
        }
        // Give up if the service has not confirmed its start within five seconds.
        standbyStartTimeout = scope.launch {
            delay(5_000)
            // The callbacks cancel this job, but the flag is checked again in case the start
            // settled just as the delay ended.
            if (standbyStarting) {
                // The field is cleared first so that onStandbyStartFailed does not cancel this
                // very coroutine.
                standbyStartTimeout = null
                onStandbyStartFailed("Android 尚未确认后台待命启动，请重试")
            }
        }
        return true
    }

    private fun isStandbyOptedIn(): Boolean =
        CallStandbyPolicy.optedIn(settings.state.value, userUnlocked())

    internal fun hasAuthorizedIncomingStandby(): Boolean =
        isStandbyOptedIn() && settings.state.value.backgroundStandbyAuthorized

    /**
     * Standby counts as running only when the live service reports sticky auto-answer and the
     * user's authorization still holds.
     */
    private fun isIncomingStandbyRunning(): Boolean =
        standbyService?.stickyAutoAnswer == true && hasAuthorizedIncomingStandby()

    internal fun hasLockedDialForegroundWork(): Boolean =
        userUnlocked() && settings.state.value.enabled && (lockedDial != null || work?.lockedDialTicket != null)

    /**
     * A null id never matches, and neither does any id once the start has settled.
     */
    internal fun isStandbyStartRequested(requestId: String?): Boolean =
        standbyStarting && requestId != null && requestId == standbyStartId

    internal fun isIncomingStandbyStartRequested(): Boolean = standbyIncomingRequested

    /**
     * Clears every pending-start field and cancels the timeout, so a late timer cannot report a
     * failure after success.
     */
    internal fun onStandbyStarted(service: CallStandbyService) {
        standbyStartTimeout?.cancel()
        standbyStartTimeout = null
        standbyService = service
        standbyStarting = false
        standbyIncomingRequested = false
        standbyStartId = null
        standbyStartError = null
        standbyRunning.value = true
        publish()
    }

    internal fun onStandbyStartFailed(reason: String) {
        standbyStartTimeout?.cancel()
        standbyStartTimeout = null
        standbyStarting = false
        standbyIncomingRequested = false
        standbyStartId = null
        standbyStartError = reason
        // A pending locked dial relied on the service, so it is finished with an explanation
        // instead of being left waiting.
        lockedDial?.let { finishLockedDial(it, "后台电话服务未启动，未执行锁屏拨出") }
        publish()
    }

    internal fun onStandbyStopped(service: CallStandbyService) {
        // Stops from a stale service instance are ignored, so a newer instance stays registered.
        if (standbyService !== service) return
        standbyService = null
        standbyRunning.value = false
        lockedDial?.let { finishLockedDial(it, "后台电话服务停止，未执行锁屏拨出") }
        val current = work
        // Work is cancelled only for a locked dial that has been placed, or an automatic call
        // whose answer was sent, and only when the app is not interactively in the foreground.
        if (current != null &&
            (current.lockedDialTicket?.let { current.placed } == true || current.automatic && current.answerSent) &&
            !interactiveForeground()
        ) {
            cancelWork("后台电话服务已停止，通话由系统处理")
        }
        cancelPendingIfStandbyLost()
        publish()
    }

    /**
     * Resets every standby field even during a pending start. stopService is sent only when a
     * service instance had been registered.
     */
    private fun stopBackgroundStandby() {
        val hadService = standbyService != null
        standbyStartTimeout?.cancel()
        standbyStartTimeout = null
        standbyStarting = false
        standbyIncomingRequested = false
        standbyStartId = null
        standbyService = null
        standbyRunning.value = false
        if (hadService) {
            runCatching { app.stopService(CallStandbyService.startIntent(app)) }
        }
        cancelPendingIfStandbyLost()
    }

    /**
     * Standby is kept for locked-dial work, skipped when nothing is running or starting, and kept
     * while authorized incoming standby is active or being requested.
     */
    private fun stopBackgroundStandbyIfUnneeded() {
        if (hasLockedDialForegroundWork()) return
        if (standbyService == null && !standbyStarting) return
        if (hasAuthorizedIncomingStandby() && (standbyService?.stickyAutoAnswer == true || standbyIncomingRequested)) return
        stopBackgroundStandby()
    }

    private fun cancelPendingIfStandbyLost() {
        if (canAutomaticallyAnswerHere()) return
        val current = work
        // Only automatic calls that have not been answered and are not already stopping are
        // cancelled; answered calls continue.
        if (current != null && current.automatic && !current.answerSent && current.stopReason.value == null) {
            cancelWork("后台待命不可用，本次来电由系统电话处理")
        }
    }

    /**
     * Any exception counts as locked.
     */
    private fun userUnlocked(): Boolean = runCatching {
        app.getSystemService(UserManager::class.java)?.isUserUnlocked == true
    }.getOrDefault(false)

    private fun interactiveForeground(): Boolean = runCatching {
        CallStandbyPolicy.interactiveForeground(
            visible = app.foreground.visible.value,
            screenInteractive = app.getSystemService(PowerManager::class.java)?.isInteractive == true,
            keyguardLocked = app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != false,
        )
    }.getOrDefault(false)

    private fun keyguardLocked(): Boolean = runCatching {
        app.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true
    }.getOrDefault(false)

    /**
     * Notification availability only counts when a service instance is registered.
     */
    private fun canAutomaticallyAnswerHere(): Boolean = CallStandbyPolicy.allowsAutomaticAnswer(
        userUnlocked = userUnlocked(),
        interactiveForeground = interactiveForeground(),
        backgroundStandbyActive = isIncomingStandbyRunning(),
        foregroundNotificationsAvailable = standbyService != null && CallStandbyService.notificationsAvailable(app),
    )

    suspend fun pauseAutoAnswer(minutes: Int): CallActionResult = onMain {
        // The ticket is taken before anything else and later passed to setAutoAnswerPausedUntil.
        val ticket = nextCallTicket()
        if (!settings.authorizeBackgroundStandby()) return@onMain fail("无法保存后台接听授权，请重试")
        if (!requestCallForegroundService(incoming = true)) return@onMain fail(standbyStartError ?: "后台待命未能启动，暂停未生效")
        state.first { !standbyStarting }
        if (!isIncomingStandbyRunning()) return@onMain fail(standbyStartError ?: "后台待命未能启动，暂停未生效")
        // The pause is saved only after standby is confirmed running, and the watchdog is
        // scheduled only after the save succeeds.
        if (!settings.setAutoAnswerPausedUntil(ticket, CallPolicy.pauseUntil(System.currentTimeMillis(), minutes))) {
            return@onMain fail("\u65e0\u6cd5\u4fdd\u5b58\u6682\u505c\u8bbe\u7f6e\uff0c\u8bf7\u91cd\u8bd5")
        }
        CallStandbyWatchdog.schedule(app)
        ok("自动接听已暂停")
    }

    suspend fun resumeAutoAnswer(): CallActionResult = onMain { saveAutoPause(null) }

    private companion object {
        /**
         * A disconnecting call already counts as disconnected.
         */
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            // Incoming calls only reveal the number when the network allows it.
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) {
                return null
            }
            // Only tel: handles yield a number. For example, tel:12345 gives the scheme-specific
            // part 12345, which is then passed to CallPolicy.incomingNumber.
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }

    internal class PendingLockedDial(
        val ticket: LockedDialTicket,
        val request: CallDialRequest,
        val keyguardLocked: Boolean,
        val backgroundNumberStorage: Boolean,
    )

    /**
     * Bookkeeping for one call. The flags are one-way latches or first-writer-wins fields, so
     * repeated events cannot undo a decision already made.
     */
    private class Work(
        val ticket: CallWorkTicket,
        val record: CallRecord,
        val automatic: Boolean,
        val config: CallConfig? = null,
        val lockedDialTicket: LockedDialTicket? = null,
        role: PendingRoleRequest? = null,
    ) {
        /**
         * Kept separate from finished so that exactly one caller of claimFinish wins, even after
         * finished has been set by a disconnect.
         */
        private val done = MutableStateFlow(false)
        val stopReason = MutableStateFlow<String?>(null)
        var answerSent = false
        val phase = MutableStateFlow(CallPhase.Init)
        val foregroundTerminal = MutableStateFlow(false)
        private var seenRinging = false
        var placed = false
        var job: Job? = null
        var timeout: Job? = null
        var pendingAnswer: Job? = null
        var ringing: Call? = null
        var ringingReceivedAt = 0L
        var audioEdge: Job? = null
        var pendingRouteRetry: Job? = null
        var retiring: Job? = null
        var launchRetired = false
        var finished = false
        var finishedResult: CallResult? = null
            private set
        var disabled = false
            private set
        var restoreSilence = false
            private set
        var controlSource: CallControlSource? = null
            private set
        var controlReason: String? = null
            private set
        var role = role
            private set

        fun cancelTimers() {
            timeout?.cancel()
            timeout = null
            pendingAnswer?.cancel()
            pendingAnswer = null
            audioEdge?.cancel()
            audioEdge = null
            pendingRouteRetry?.cancel()
            pendingRouteRetry = null
        }

        fun drop(call: Call) {
            if (ringing === call) ringing = null
        }

        fun seeRinging() {
            seenRinging = true
        }

        /**
         * A disconnect before ringing was seen or an answer was sent does not mark the work
         * finished.
         */
        fun canBeTerminal(): Boolean = seenRinging || answerSent

        fun requestDisable(value: Boolean) {
            // Once disabled, the work stays disabled, because false can never clear it.
            disabled = disabled || value
        }

        fun captureState(silence: Boolean) {
            restoreSilence = silence
        }

        fun setRole(value: PendingRoleRequest?) {
            role = value
        }

        fun lockRole() {
            role = null
        }

        fun requestControl() {
            // The first claim of control wins, and later requests leave source and reason
            // unchanged.
            if (controlSource == null) {
                controlSource = CallControlSource.Remote
                controlReason = "用户从通知面板请求控制"
            }
        }

        fun setDeviceControl(source: CallControlSource, reason: String) {
            if (controlSource == null) {
                controlSource = source
                controlReason = reason
            }
        }

        fun markDisconnected(call: Call) {
            drop(call)
            if (canBeTerminal()) finished = true
        }

        /**
         * Returns true exactly once over the lifetime of the work.
         */
        fun claimFinish(): Boolean {
            if (done.value) return false
            done.value = true
            return true
        }

        fun markFinished(result: CallResult) {
            finishedResult = result
            finished = true
            phase.value = CallPhase.End
            // The job is cancelled last, so the result and phase are already set when cancellation
            // reaches its code.
            job?.cancel()
        }

        fun clearLaunch() {
            // Resets the launch so the role request and placed flag do not carry over into a new
            // attempt.
            role = null
            placed = false
        }
    }
}
