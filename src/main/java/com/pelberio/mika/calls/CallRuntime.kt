/*
 * Holds the shared runtime state of the call feature: tracked telecom calls, SIM accounts, standby
 * service startup, locked dialling, live transcript and audio status. Callers read it through
 * StateFlow views, and coroutine work runs on a private scope. The companion holds fixed strings,
 * timing limits and static helpers that inspect a telecom Call.
 *
 * Builds the call runtime from call settings, instructions, telecom access, notifications and
 * history, and exposes a combined state plus the persisted history. The init block starts several
 * coroutines. They track the current shell, load history and instructions, read whether access is
 * armed and which SIMs exist, and re-request background standby when the app becomes visible.
 *
 * Starting standby is a handshake. requestCallForegroundService marks a start as pending under a
 * fresh random id, and the service later reports back through onStandbyStarted or
 * onStandbyStartFailed, or a five-second timer fails the start. Public actions run through onMain
 * and suspend on state until the pending flag clears before they read the outcome. The nested Work
 * class holds the bookkeeping for one call.
 */
package com.pelberio.mika.calls

import android.app.KeyguardManager
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.calls.instructions.CallInstructionStore
import com.pelberio.mika.shell.IMikaShell
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CallRuntime(internal val app: MikaApp) {
    internal val settings = CallSettings.create(app)

    val instructions = CallInstructionStore.create(app)

    internal val access = CallTelecomAccess(app)

    internal val notifications = CallNotifications(app)

    internal val records = CallHistory(app)

    /** 已保存的通话记录。 */
    val history: StateFlow<List<CallRecord>> = records.state

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
     * runs the collectors on the main thread, except where they switch to IO.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Guards the read of armed, which runs on the IO dispatcher, and makes prepare and stop run one
     * at a time.
     */
    private val accessLock = Mutex()
    /**
     * True only after a prepare whose helper check returned null while access was ready; stop
     * clears it before anything else.
     */
    private var armed = false
    internal var shell: IMikaShell? = null

    internal val mutable = MutableStateFlow(CallRuntimeState())
    /**
     * Read-only view of mutable, so only this class can publish new state.
     */
    val state: StateFlow<CallRuntimeState> = mutable.asStateFlow()
    /**
     * A counter that changes on every publish, so collectors are notified even when the new
     * snapshot compares equal to the old one.
     */
    private val changes = MutableStateFlow(0L)
    /**
     * LinkedHashMap keeps calls in insertion order when iterated. Entries are added in onCallAdded
     * and removed in onCallRemoved.
     */
    private val tracked = LinkedHashMap<Call, Tracked>()
    /**
     * The single in-flight job. startWork requires it to be null, so a second work cannot begin
     * until this one is cleared.
     */
    internal var work: Work? = null
    // Carrier SIMs.
    internal var sims: List<CarrierSim> = emptyList()
    private val standbyRunning = MutableStateFlow(false)
    /**
     * Set only while prepare or stop holds accessLock, and cleared on every exit path, including a
     * thrown error in stop.
     */
    private var configuring = false
    /**
     * When set while enabled, the published phase falls back to UNKNOWN and the auto-answer stage
     * cannot be STANDBY.
     */
    internal var unobservedManagedCall = false
    internal var liveTranscriptCallId: String? = null
    internal val liveTranscript: MutableList<CallTranscriptLine> = mutableListOf()
    /**
     * Status text passed to notifications.show and set before publish() at each visible step.
     */
    internal var detail: String? = null
    internal var audioReady = false
    /**
     * Used as the stop reason when probeAudio fails; a generic message is used when it is null.
     */
    internal var audioDetail: String? = null
    private var autoPauseWriting = false
    /**
     * standbyStarting is true from the moment a start is requested until the service confirms it
     * or the start fails; standbyStartError keeps the last failure text so callers can report it
     * afterwards.
     */
    internal var standbyStarting = false
    private var standbyStartId: String? = null
    private var standbyStartTimeout: Job? = null
    private var standbyIncomingRequested = false
    private var standbyStartError: String? = null
    internal var standbyService: CallStandbyService? = null
    /**
     * Matched to a Work by identity of its ticket, not by equality.
     */
    internal var lockedDial: PendingLockedDial? = null
    private val lockedDialGate = LockedDialGate { SystemClock.elapsedRealtime() }
    internal var lockedDialDetail: String? = null
    /**
     * Each probe takes a new value, so probeAudio can tell which probe is the newest.
     */
    private var probeEpoch = 0

    /**
     * Pairs the SIM info with the PhoneAccountHandle that Telecom uses to select that account.
     */
    internal class CarrierSim(val info: CallSim, val handle: PhoneAccountHandle)

    /**
     * An expected refusal whose message is recorded verbatim as the stop reason.
     */
    internal class CallProblem(message: String) : Exception(message)

    private companion object {
        const val TOKEN = "com.pelberio.mika.CALL_REQUEST_TOKEN"
        const val CALL_CHANGED = "指定通话已变化或结束，请重新读取电话状态"
        const val STANDBY_START_MS = 5_000L
        private const val FAREWELL_ENDING = "通话已收尾，正在结束通话"
        const val MAX_MEDIA_DIAGNOSTICS = 4
        const val MUTE_ACK_MS = 2_000L

        /**
         * A call that is still disconnecting already counts as gone here.
         */
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        /** 通话对方的号码；来电号码未公开或不是 tel 地址时为 null。 */
        fun numberOf(call: Call): String? {
            // Calls without details yield no number.
            val details = call.details ?: return null
            // Only incoming calls are checked against presentation, so an outgoing call's handle
            // is returned even when presentation is restricted.
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) {
                return null
            }
            // Only tel handles count, so a sip: handle gives null. For tel:+123,
            // schemeSpecificPart is "+123", and CallPolicy.incomingNumber's result is returned as
            // is.
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }

    init {
        // Track the current shell.
        scope.launch {
            app.phone.hub.shell.collect { shell ->
                this@CallRuntime.shell = shell
                publish()
            }
        }
        // Load the persisted call history.
        scope.launch { records.load() }
        // Follow history write failures.
        scope.launch {
            records.writeFailed.collect {
                publish()
            }
        }
        scope.launch(Dispatchers.IO) { instructions.load() }
        scope.launch {
            accessLock.withLock {
                // Armed is read before SIMs. Publish then runs after both, so the published state
                // includes them before auto answer is considered.
                armed = withContext(Dispatchers.IO) { access.armed() }
            }
            readSims()
            publish()
            maybeStartAutoAnswer()
        }
        // Standby enforcer: follows the foreground state and the call state, and asks for the
        // background standby service again when the app comes back into view.
        scope.launch {
            val resume = CallStandbyResumeGate()
            combine(app.foreground.visible, state) { visible, current -> standbyVisible(visible, current) }
                .collect(StandbyResumeCollector(this@CallRuntime, resume))
        }
    }

    // 只取可见性，运行时状态仅用于触发重新求值。
    @Suppress("UNUSED_PARAMETER")
    private fun standbyVisible(
        visible: Boolean,
        latest: CallRuntimeState,
    ): Boolean =
        visible
    /**
     * Each access queries the system again and may yield null.
     */
    private val telecom: TelecomManager?
        get() = app.getSystemService(TelecomManager::class.java)

    private val telephony: TelephonyManager?
        get() = app.getSystemService(TelephonyManager::class.java)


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
        if (!CallStandbyService.notificationsAvailable(app, createChannel = true)) return@onMain fail("请允许后台待命通知")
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

    internal fun requestCallForegroundService(incoming: Boolean): Boolean {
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
            delay(STANDBY_START_MS)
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
    internal fun isIncomingStandbyRunning(): Boolean =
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
    internal fun stopBackgroundStandbyIfUnneeded() {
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
    internal fun userUnlocked(): Boolean = runCatching {
        app.getSystemService(UserManager::class.java)?.isUserUnlocked == true
    }.getOrDefault(false)

    internal fun interactiveForeground(): Boolean = runCatching {
        CallStandbyPolicy.interactiveForeground(
            visible = app.foreground.visible.value,
            interactive = app.getSystemService(PowerManager::class.java)?.isInteractive == true,
            keyguardShowing = app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != false,
        )
    }.getOrDefault(false)

    private fun keyguardLocked(): Boolean = runCatching {
        app.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true
    }.getOrDefault(false)

    /**
     * Notification availability only counts when a service instance is registered.
     */
    internal fun canAutomaticallyAnswerHere(): Boolean = CallStandbyPolicy.allowsAutomaticAnswer(
        userUnlocked = userUnlocked(),
        interactiveForeground = interactiveForeground(),
        serviceRunning = isIncomingStandbyRunning(),
        notificationsAllowed = standbyService != null && CallStandbyService.notificationsAvailable(app),
    )


    suspend fun resumeAutoAnswer(): CallActionResult = onMain { saveAutoPause(null) }

    internal suspend fun saveAutoPause(until: Long?): CallActionResult {
        if (autoPauseWriting) return fail("自动接听设置正在保存")
        // The flag is set before the first suspension point, so a second call made during the
        // write fails at once.
        autoPauseWriting = true
        until?.let {
            work?.takeIf { it.automatic && !it.answerSent }?.let {
                cancelWork("自动接听已暂停，本次来电由系统电话处理")
            }
            // This branch runs only when pausing. Ringing calls are marked autoTried, and
            // automatic work whose answer has not been sent is cancelled.
            liveCalls().filter { it.phase == CallPhase.RINGING }.forEach { it.autoTried = true }
        }
        val saved = try {
            // The write is NonCancellable, so it finishes even if the caller is cancelled. The
            // catch clears the flag before rethrowing, so the flag is never left set.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching {
                    synchronized(settings) {
                        settings.save(settings.state.value.copy(autoAnswerPausedUntilMs = until))
                    }
                }.isSuccess
            }
        } catch (error: Throwable) {
            autoPauseWriting = false; publish(); throw error
        }
        autoPauseWriting = false
        publish()
        return if (saved) ok(if (until == null) "已恢复自动接听设置" else "已暂停自动接听")
        else fail("无法保存自动接听暂停设置")
    }

    suspend fun setHistoryHandled(id: String, handled: Boolean): CallActionResult = onMain {
        historyResult(
            records.setHandled(id, handled),
            if (handled) "已标为已处理" else "已标为待处理"
        )
    }

    suspend fun deleteHistory(id: String): CallActionResult =
        onMain { historyResult(records.delete(id), "已删除通话记录") }

    suspend fun clearHistory(): CallActionResult =
        onMain { historyResult(records.clear(), "已清空通话记录") }

    private fun historyResult(result: CallHistory.Result, message: String) = when (result) {
        CallHistory.Result.SAVED -> ok(message)
        CallHistory.Result.NOT_FOUND -> fail("这条通话记录已不存在")
        CallHistory.Result.WRITE_FAILED -> fail("无法保存通话记录变更，请重试")
    }

    @Suppress("MissingPermission")
    suspend fun refresh(): CallActionResult = onMain {
        accessLock.withLock {
            // The mutex stops two refreshes from writing armed at the same time while the probe
            // runs on IO.
            armed = withContext(Dispatchers.IO) { access.ready() }
        }
        readSims()
        if (settings.state.value.enabled && work == null && liveCalls().isEmpty()) probeAudio()
        // A null from managedCallPresent counts as false.
        unobservedManagedCall = when {
            !settings.state.value.enabled || liveCalls().isNotEmpty() -> false
            else -> managedCallPresent() == true
        }
        publish(); maybeStartAutoAnswer()
        // A prepared value of false or null both give fail.
        when (state.value.prepared) {
            true -> ok("系统通话管理权限可用；连接状态以实际电话回调为准")
            else -> fail("AI 电话尚未准备好")
        }
    }


    suspend fun prepare(): CallActionResult = onMain {
        accessLock.withLock {
            if (!settings.state.value.enabled) return@withLock report("请先开启 AI 电话")
            if (work != null || liveCalls().isNotEmpty()) return@withLock report("请在没有通话时准备 AI 电话")
            if (!access.supported) return@withLock report("电话伴侣模式需要 Android 12 及以上、主用户及运营商通话功能")
            if (!access.hasPhonePermissions()) return@withLock report("请允许 Mika 的电话权限")
            // null means Android could not confirm that no call is active
            if (managedCallPresent() != false) return@withLock report("Android 正在通话或无法确认空闲，请稍后再准备")
            val helper = shell ?: return@withLock report("请先连接 Mika 内置助手")
            configuring = true
            publish()
            try {
                // NonCancellable keeps a cancelled caller from abandoning the helper check midway;
                // a null result means success, and any string is reported as the failure.
                val result = withContext(NonCancellable + Dispatchers.IO) { access.prepare(helper) }
                // Enabled is read again because it may have been switched off while the check ran;
                // in that case the dialer is disabled and the runtime stays disarmed.
                if (!settings.state.value.enabled) {
                    withContext(NonCancellable + Dispatchers.IO) { access.rollback(helper) }
                    armed = false
                    report("AI 电话已关闭")
                } else {
                    armed = result == null && access.ready()
                    readSims()
                    if (result == null) {
                        probeAudio()
                        detail = "电话伴侣已配置；机型的通话音频能力仍需单独验证"
                        ok(detail.orEmpty())
                    } else {
                        report(result)
                    }
                }
            } finally {
                configuring = false
                publish()
                // Runs after every prepare outcome, once configuring is already false.
                maybeStartAutoAnswer()
            }
        }
    }

    suspend fun stop(): CallActionResult = onMain {
        accessLock.withLock {
            armed = false
            configuring = true
            // The returned flag tells restoreAfterStop whether live work was interrupted.
            val interrupted = cancelWork("AI 电话已关闭，电话由系统处理")
            lockedDial?.let {
                finishLockedDial(it, "AI 电话已关闭，未执行锁屏拨出")
            }
            stopBackgroundStandby()
            publish()
            // Any false among the three flags produces the retry report instead of success.
            val (saved, audioRestored, managedRestored) = try {
                withContext(NonCancellable) { stopped(interrupted) }
            } catch (error: Throwable) {
                configuring = false
                publish()
                throw error
            }
            configuring = false
            publish()
            if (!saved || !managedRestored || !audioRestored) {
                report("AI 已停止；系统配置或音频尚未确认还原，请连接内置助手后重试关闭")
            } else {
                detail = "AI 电话已关闭，系统拨号器照常工作"
                publish()
                ok(detail.orEmpty())
            }
        }
    }

    /**
     * Unlike prepare and stop, this path does not take accessLock.
     */
    suspend fun dial(
        number: String,
        simId: String? = null,
        task: CallTaskBrief? = null,
    ): CallActionResult = onMain { dialNumber(task, number, simId) }

    suspend fun queueLockedDial(
        number: String,
        simId: String?,
        task: CallTaskBrief
    ): CallActionResult = onMain {
        if (!interactiveForeground() || !userUnlocked()) {
            return@onMain fail("请解锁手机并在电话页面确认本次拨号")
        }
        if (!secureDeviceLock()) return@onMain fail("请先为手机设置 PIN、图案或密码锁")
        if (lockedDial != null) return@onMain fail("已有一次锁屏拨出，请先取消")
        val snapshot = try {
            task.validatedSnapshot()
        } catch (e: IllegalArgumentException) {
            return@onMain fail(e.message ?: "本次拨打交代无效")
        }
        prerequisite()?.let { return@onMain fail(it) }
        val dialed = CallPolicy.outgoingNumber(number)
            ?: return@onMain fail("仅支持普通号码，不支持紧急号码、短号或控制代码")
        if (isEmergency(dialed) != false) {
            return@onMain fail("紧急号码或无法确认安全的号码不能拨打")
        }
        if (!lockedDialIdle()) return@onMain fail("已有通话或无法确认空闲，未安排拨号")

        readSims()
        val managementReady = withContext(Dispatchers.IO) {
            access.ready()
        }
        if (!managementReady) return@onMain fail("系统通话管理权限不可用")
        if (!interactiveForeground() || !userUnlocked() || !secureDeviceLock()) {
            return@onMain fail("请在手机解锁时确认安排锁屏拨出")
        }
        prerequisite()?.let { return@onMain fail(it) }
        if (lockedDial != null || !lockedDialIdle()) {
            return@onMain fail("已有拨号安排或通话，未安排拨号")
        }

        val config = settings.state.value
        val selected = CallPolicy.chooseOutgoingSim(
            sims.map { it.info },
            simId,
            config.defaultOutgoingSimId
        ) ?: return@onMain fail(
            if (simId == null && config.defaultOutgoingSimId != null) {
                "保存的默认拨号 SIM 已不可用，请重新选择"
            } else {
                "请选择一张有效的 SIM，或明确选择可用的系统默认 SIM"
            }
        )
        val carrier = sims.single { it.info.id == selected.id }
        if (!CallStandbyService.notificationsAvailable(app, true)) {
            return@onMain fail("请允许后台待命通知，以便取消锁屏拨出")
        }
        val ticket = lockedDialGate.arm(dialed, selected.id, snapshot) ?: return@onMain fail("未能安排本次锁屏拨出")
        val dial = PendingLockedDial(ticket, config, carrier, settings.credentialsRevision.value)
        lockedDial = dial
        lockedDialDetail = "已安排锁屏拨出，请在 45 秒内锁屏"
        // Keep the CPU awake until the ticket expires, with one second of slack.
        dial.wakeLock = runCatching {
            checkNotNull(app.getSystemService(PowerManager::class.java)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Mika:LockedDial"
            ).apply {
                setReferenceCounted(false)
                acquire((ticket.expiresAtMs - SystemClock.elapsedRealtime() + 1_000).coerceIn(1L, 46_000L))
            }
        }.getOrNull()
        if (dial.wakeLock == null) {
            finishLockedDial(dial, "无法保持锁屏拨号确认窗口，未安排拨号")
            return@onMain fail(lockedDialDetail.orEmpty())
        }
        if (standbyService == null && !requestCallForegroundService(false)) {
            return@onMain fail(lockedDialDetail ?: "后台电话服务未启动")
        }
        dial.job = scope.launch(start = CoroutineStart.LAZY) { observeLockedDial(dial) }
        dial.job?.start()
        publish()
        return@onMain if (lockedDial === dial) {
            ok("已安排一次锁屏拨出；Android 尚未拨号")
        } else {
            fail(lockedDialDetail ?: "本次锁屏拨出未安排")
        }
    }

    suspend fun cancelLockedDial(requestId: String): CallActionResult = onMain {
        val dial = lockedDial
            ?.takeIf { it.ticket.id == requestId }
            ?: return@onMain fail("该锁屏拨出已结束或已提交系统")
        finishLockedDial(dial, "已取消本次锁屏拨出")
        ok("已取消本次锁屏拨出")
    }

    private fun secureDeviceLock(): Boolean = runCatching {
        app.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
    }.getOrDefault(false)

    private fun lockedDialIdle(pending: PendingLockedDial? = null): Boolean {
        // Running work only counts as idle when it belongs to this pending dial.
        if (work != null) {
            if (pending == null) return false
            if (work?.lockedDialTicket !== pending.ticket) return false
        }
        return liveCalls().isEmpty() && managedCallPresent() == false
    }

    private fun lockedDialEligible(pending: PendingLockedDial): Boolean =
        userUnlocked() && secureDeviceLock() && (standbyService != null || standbyStarting) &&
            settings.state.value.audioMode == pending.config.audioMode &&
            settings.credentialsRevision.value == pending.credentialsRevision &&
            prerequisite(true) == null &&
            CallStandbyService.notificationsAvailable(app) &&
            lockedDialIdle(pending)


    /** Polls the gate until the pending dial is claimed while the phone is locked,
     *  rejected, or expires. A claimed dial is abandoned once the phone unlocks or
     *  the call conditions change. */
    private suspend fun observeLockedDial(pending: PendingLockedDial) {
        // The identity check ends the loop on the next pass once finishLockedDial clears this dial
        // or another dial replaces it.
        while (lockedDial === pending) {
            val remaining = pending.ticket.expiresAtMs - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                finishLockedDial(pending, "锁屏拨出安排已过期，未拨号", false)
                return
            }
            val locked = keyguardLocked()
            val eligible = lockedDialEligible(pending)
            // After a claim the gate is no longer polled; only the lock state, eligibility and the
            // standby service are watched.
            if (pending.claimed) {
                if (!locked || !eligible || standbyService == null) {
                    // Passing false leaves unplaced work running, but lockedDial is now null, so
                    // validateLockedDial throws before that work can dial.
                    finishLockedDial(pending, "手机已解锁或通话条件变化，未执行锁屏拨出", false)
                    return
                }
            } else {
                // The gate is told the phone is locked only when a standby service is also
                // present.
                when (val decision = lockedDialGate.poll(pending.ticket, locked && standbyService != null, eligible)) {
                    LockedDialGate.Decision.WaitingForLock -> Unit
                    is LockedDialGate.Decision.Claimed -> {
                        pending.claimed = true
                        val request = decision.request
                        lockedDialDetail = "手机已锁屏，正在准备拨号"
                        startWork(
                            Work(
                                CallDirection.OUTGOING,
                                pending.config,
                                requestedNumber = request.number,
                                sim = pending.sim,
                                task = request.task,
                                lockedDialTicket = pending.ticket,
                            ),
                        )
                    }
                    is LockedDialGate.Decision.Rejected -> {
                        finishLockedDial(
                            pending,
                            if (decision.reason == LockedDialGate.Rejection.EXPIRED) "锁屏拨出安排已过期，未拨号"
                            else "电话条件变化，未执行锁屏拨出",
                            false,
                        )
                        return
                    }
                }
            }
            // State is published only when the whole-second countdown changes, not on every 250 ms
            // pass.
            val remainingSeconds = remainingSeconds(pending)
            if (mutable.value.lockedDialRemainingSeconds != remainingSeconds) publish()
            // Sleeps at most 250 ms, and less near expiry: with 120 ms left it waits 120 ms, so
            // expiry is seen promptly.
            delay(min(250L, remaining))
        }
    }

    /**
     * Rounds up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2, and an expired ticket
     * gives 0.
     */
    private fun remainingSeconds(pending: PendingLockedDial): Int =
        (((pending.ticket.expiresAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) + 999L)
            .let { (it / 1_000).toInt() }

    /** Ends only this pending dial. Work that has already placed its call is left running. */
    internal fun finishLockedDial(
        pending: PendingLockedDial,
        reason: String,
        cancelUnplacedWork: Boolean = true,
    ) {
        // Calls for a stale or already finished dial do nothing, so repeated finishes are
        // harmless.
        if (lockedDial !== pending) return
        lockedDial = null
        lockedDialGate.cancel(pending.ticket)
        pending.job?.cancel()
        // The lock is released only while it is held, and any failure during release is swallowed.
        runCatching { pending.wakeLock?.takeIf { it.isHeld }?.release() }
        pending.wakeLock = null
        lockedDialDetail = reason
        // Only work tied to this ticket that has not yet placed its call is cancelled.
        if (
            cancelUnplacedWork && work?.lockedDialTicket === pending.ticket && work?.placed == false
        ) cancelWork(reason)
        stopBackgroundStandbyIfUnneeded()
        publish()
    }

    /** Final gate check before a locked-screen dial; throws CallProblem if the dial
     *  was cancelled, has expired or is no longer eligible. */
    private fun validateLockedDial(currentWork: Work) {
        // Work without a locked-dial ticket skips every check.
        val ticket = currentWork.lockedDialTicket ?: return
        val pending = lockedDial?.takeIf { it.ticket === ticket && it.claimed }
            ?: throw CallProblem("锁屏拨出已取消，未拨号")
        when (
            lockedDialGate.submissionRejection(ticket) {
                standbyService != null && lockedDialEligible(pending) && keyguardLocked()
            }
        ) {
            null -> Unit
            LockedDialGate.Rejection.EXPIRED -> throw CallProblem("锁屏拨出安排已过期，未拨号")
            else -> throw CallProblem("手机已解锁或通话条件变化，未执行锁屏拨出")
        }
    }

    /** Answers the single live ringing carrier call, optionally only if its id
     *  still matches expectedCallId. */
    suspend fun answer(expectedCallId: String? = null): CallActionResult = onMain {
        prerequisite()?.let { return@onMain report(it) }
        val current = liveCalls().singleOrNull()
        // With an expected id, a different call or a missing single call aborts before any other
        // check.
        if (expectedCallId != null && current?.id != expectedCallId) return@onMain report(CALL_CHANGED)
        if (
            current == null || current.direction != CallDirection.INCOMING ||
            current.phase != CallPhase.RINGING || current.suppressed || !carrierCall(current.call)
        ) return@onMain report("没有可接听的单路运营商来电")
        val existing = work
        if (existing != null) {
            // A repeat request for the same ringing incoming call joins the running work instead
            // of starting new work.
            if (
                existing.track === current && existing.direction == CallDirection.INCOMING &&
                existing.stopReason.value == null
            ) {
                // Completing skipAutoDelay lets a worker waiting on the automatic delay proceed at
                // once. If the answer was already sent, the request just waits for the result.
                if (!existing.answerSent) {
                    existing.manualAnswerRequested = true
                    existing.autoDelayEndsAt = null
                    existing.skipAutoDelay.complete(Unit)
                    detail = app.getString(R.string.calls_notification_answer_preparing)
                    publish()
                }
                return@onMain awaitResult(existing)
            }
            // Any other running work blocks a new answer.
            return@onMain report("已有 AI 通话正在进行")
        }
        val attempt = Work(
            CallDirection.INCOMING,
            settings.state.value,
            current,
            expectedCallId = expectedCallId,
        )
        startWork(attempt)
        awaitResult(attempt)
    }

    /** Hangs up the single live carrier call after stopping any AI work on it,
     *  then waits up to five seconds for Android to confirm the end. */
    suspend fun hangup(expectedCallId: String? = null): CallActionResult = onMain {
        if (!settings.state.value.enabled || !armed) return@onMain report("AI 电话尚未准备好")
        val current = liveCalls().singleOrNull()
        if (expectedCallId != null && current?.id != expectedCallId) return@onMain report(CALL_CHANGED)
        if (current == null || current.phase == CallPhase.DISCONNECTING || !carrierCall(current.call)) {
            return@onMain report("没有可挂断的单路运营商通话")
        }
        // Marking the call suppressed makes answer refuse it from now on.
        current.suppressed = true
        val stopped = cancelWork("用户挂断")
        // The cleanup result only changes the wording of the success message.
        val cleaned = awaitCleanup(stopped)
        val completedMessage = if (cleaned) "Android 已确认通话结束" else "Android 已确认通话结束；音频恢复尚未确认"
        // If stopping the work already ended the call, the request succeeds without sending reject
        // or disconnect.
        if (confirmedEnded(current)) return@onMain ok(completedMessage)
        if (!isCurrentCall(current, expectedCallId) || current.phase == CallPhase.DISCONNECTING) {
            return@onMain report(CALL_CHANGED)
        }
        val requested = runCatching {
            // A ringing call is rejected without a text reply; any other call is disconnected, and
            // an exception counts as a failed request.
            if (current.phase == CallPhase.RINGING) current.call.reject(false, null)
            else current.call.disconnect()
            true
        }.getOrDefault(false)
        if (!requested) return@onMain report("Android 未能发出挂断请求")
        // The extra check after the timeout catches an end that arrives right at the deadline.
        val confirmed = waitFor(5_000) { confirmedEnded(current) } || confirmedEnded(current)
        if (confirmed) ok(completedMessage) else report("Android 尚未确认通话结束，请查看系统电话界面")
    }


    /**
     * Cancels a pending automatic answer for the expected call. Unlike [takeover], this does not
     * mark the call as suppressed.
     */
    suspend fun cancelAutoAnswer(expectedCallId: String?): CallActionResult = onMain {
        // Fails unless an active work has a track that is still pending auto answer and matches
        // expectedCallId.
        val active = work
        val track = active?.track
        if (active == null || track == null ||
            !isPendingAutoAnswer(active, track) ||
            !isCurrentCall(track, expectedCallId)
        ) return@onMain fail("没有可取消的这次自动接听")
        val cancelled = cancelWork("已取消本次 AI 接听")
        if (!awaitCleanup(cancelled)) {
            return@onMain fail("已取消 AI 接听，清理尚未确认")
        }
        // Checked again after the wait, because the call may have changed during cleanup. A call
        // that is still ringing gets the message that the phone keeps ringing.
        return@onMain if (isCurrentCall(track, expectedCallId) &&
            track.phase == CallPhase.RINGING
        ) ok("已取消 AI 接听，电话继续响铃")
        else ok("已取消本次 AI 接听")
    }

    /** Stops the current AI work and hands the call back to the system dialer. */
    suspend fun takeover(): CallActionResult = takeover(null)

    internal suspend fun takeover(callId: String?): CallActionResult = onMain {
        val active = work
        // A null callId stops any active work. A non-null id must equal active.id, or the call is
        // reported as ended.
        if (active == null || callId != null && callId != active.id) {
            return@onMain fail("这次 AI 通话已结束")
        }
        // Marks the call suppressed so maybeStartAutoAnswer never picks it up again.
        active.track?.suppressed = true
        val cancelled = cancelWork(
            if (active.pendingRing) "已取消本次 AI 接听"
            else "已停止 AI，通话交给系统拨号器"
        )
        if (!awaitCleanup(cancelled)) {
            return@onMain report("AI 已停止，通话音频恢复尚未确认，请查看系统电话界面")
        }
        // Prefers the detail text left by cancellation and otherwise uses a generic stopped
        // message.
        return@onMain detail?.let(::ok) ?: ok("已停止 AI")
    }

    internal fun onCallAdded(service: MikaInCallService, call: Call) {
        unobservedManagedCall = false
        // getOrPut keeps the existing record when the same call is added twice.
        tracked.getOrPut(call) {
            Tracked(call, service)
        }
        onCallChanged(service, call)
    }

    internal fun onCallChanged(service: MikaInCallService, call: Call) {
        val track = tracked[call]?.takeIf { it.service === service } ?: return
        // Runs once per track, because initialRingPolicy stays non-null afterwards. The monotonic
        // and wall-clock ring times are later passed to CallPolicy.canStartAutoAnswer.
        if (track.phase == CallPhase.RINGING && track.initialRingPolicy == null) {
            // Record the policy and the time at which ringing was first observed.
            track.initialRingPolicy = settings.state.value
            track.ringObservedAt = SystemClock.elapsedRealtime()
            track.ringObservedWallMs = System.currentTimeMillis()
            // Marks the ring as tried right away when automatic answering is paused or not allowed
            // here. That ring then never auto answers, even if the conditions change later.
            if (autoPauseWriting || !canAutomaticallyAnswerHere()) {
                track.autoTried = true
            }
        }
        val activeCalls = liveCalls()

        if (activeCalls.isNotEmpty()) {
            lockedDial?.let { pending ->
                if (work?.lockedDialTicket != pending.ticket || work?.placed != true) {
                    finishLockedDial(pending, "检测到另一通电话，未执行锁屏拨出")
                }
            }
        }

        if (activeCalls.size > 1) {
            // With more than one call present, ringing calls are never answered automatically.
            activeCalls.filter { it.phase == CallPhase.RINGING }
                .forEach { it.autoTried = true }
        }

        work?.let { active ->
            if (active.track == null && active.placed && matchesOutgoing(active, track)) {
                active.track = track
            }
            val activeTrack = active.track
            if (activeTrack === track && active.direction == CallDirection.OUTGOING &&
                track.call.state in setOf(Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_ACTIVE)
            ) {
                if (active.lockedDialTicket != null) {
                    lockedDialDetail = "Android 已确认锁屏拨出"
                }
                // Dialing, connecting or active means Android accepted the outgoing request.
                active.result.complete(
                    ok("Android 已确认拨号；是否接通请查看实时状态")
                )
            }
            when {
                // Branches are tested in order and only the first match cancels. For example, two
                // live calls cancel with the multi-call message even if the tracked call has also
                // disconnected.
                activeCalls.size > 1 -> cancelWork("检测到多路通话，已交还系统拨号器")
                activeTrack === track && disconnected(call) ->
                    cancelWork(callEndMessage(track))
                // An incoming work that was not answered while its call left RINGING: ACTIVE,
                // CONNECTING or HOLDING means the system took it, and any other phase means it
                // stopped ringing.
                activeTrack === track && active.direction == CallDirection.INCOMING &&
                !active.answerSent &&
                    track.phase != CallPhase.RINGING ->
                    cancelWork(
                        if (track.phase == CallPhase.ACTIVE ||
                            track.phase == CallPhase.CONNECTING ||
                            track.phase == CallPhase.HOLDING
                        ) "已由系统电话处理，AI 未介入"
                        else "来电不再响铃，AI 未接听"
                    )
                activeTrack === track && active.direction == CallDirection.INCOMING &&
                    !active.answerSent &&
                    (track.direction != CallDirection.INCOMING || !carrierCall(track.call)) ->
                    cancelWork("来电已变化，AI 未接听")
                // Checks the caller again against the current settings, so a rule change during
                // ringing cancels a pending automatic answer.
                activeTrack === track && active.automatic && !active.answerSent &&
                    !CallPolicy.callerAllowed(settings.state.value, track.number) ->
                    cancelWork("来电已不符合自动接听规则")
                activeTrack === track && track.phase != CallPhase.ACTIVE && active.bridging ->
                    cancelWork("通话已切换，AI 音频已停止")
                else -> Unit
            }
        }
        publish()
        maybeStartAutoAnswer()
    }

    private fun maybeStartAutoAnswer() {
        if (work != null || lockedDial != null || autoPauseWriting || !canAutomaticallyAnswerHere()) return
        // Requires exactly one live call. With two calls, singleOrNull yields null.
        val track = liveCalls().singleOrNull() ?: return
        val initialPolicy = track.initialRingPolicy ?: return
        if (track.phase != CallPhase.RINGING || track.direction != CallDirection.INCOMING ||
            track.suppressed || track.autoTried
        ) return
        val config = settings.state.value
        if (!CallPolicy.canStartAutoAnswer(
                initialPolicy,
                config,
                track.number,
                SystemClock.elapsedRealtime() - track.ringObservedAt,
                ringObservedWallMs = track.ringObservedWallMs
            )
        ) return
        if (autoAnswerBlocker(config) == null &&
            track.service.tracks(track.call) && carrierCall(track.call)
        ) {
            // Set before starting so that each ring gets at most one automatic attempt.
            track.autoTried = true
            startWork(Work(CallDirection.INCOMING, config, track, true))
        }
    }

    internal fun onCallRemoved(service: MikaInCallService, call: Call) {
        val removed = tracked[call]?.takeIf { it.service === service } ?: return
        tracked.remove(call)
        if (work?.track === removed) {
            cancelWork(
                if (confirmedEnded(removed)) callEndMessage(removed)
                else "Android 通话状态已断开，电话由系统处理"
            )
        }
        publish()
    }

    internal fun onTelecomMuteChanged(service: MikaInCallService, muted: Boolean) {
        val active = work ?: return
        if (active.track?.service !== service) return
        // Cancels only when the mute lease reports that the telecom mute change ends its hold.
        if (active.muteLease?.observeTelecomMute(muted) == true) {
            cancelWork("系统通话静音已解除，AI 已交还通话")
        }
    }

    private fun startWork(attempt: Work) {
        check(work == null)
        work = attempt
        detail = app.getString(
            if (attempt.automatic) R.string.calls_answer_pending
            else R.string.calls_notification_preparing
        )
        if (attempt.automatic) {
            // For example, a 5 second delay started at elapsed 10_000 ms ends at 15_000 ms.
            attempt.autoDelayEndsAt = SystemClock.elapsedRealtime() +
                attempt.config.autoAnswerDelaySeconds * 1_000L
        }
        // The lazy start lets job be assigned and publish run before runWork begins.
        attempt.job = scope.launch(start = CoroutineStart.LAZY) {
            runWork(attempt)
        }
        publish()
        attempt.job?.start()
    }

    private suspend fun waitAutoAnswerDelay(w: Work) {
        // Waits in slices of at most one second and publishes after each slice so the countdown
        // refreshes. For example, 2_500 ms remaining gives waits of 1_000, 1_000 and 500 ms.
        while (w.automatic) {
            val target = w.autoDelayEndsAt ?: break
            val remaining = target - SystemClock.elapsedRealtime()
            if (remaining <= 0L) break
            // Each slice ends by timeout unless a manual answer completes skipAutoDelay. If the job
            // is cancelled, the exception leaves the loop.
            withTimeoutOrNull(minOf(1_000L, remaining)) { w.skipAutoDelay.await() }
            publish()
        }
        // Also reached for non-automatic work, which skips the loop entirely.
        w.autoDelayEndsAt = null
        detail = app.getString(R.string.calls_notification_answer_preparing)
        publish()
    }


    private suspend fun runWork(w: Work) {
        try {
            // If the notification cannot be shown, setup stops before any call action. The boolean
            // marks incoming work.
            if (!notifications.show(w.id, detail ?: "", w.direction == CallDirection.INCOMING)) {
                throw CallProblem("\u9700\u8981\u6253\u5f00 AI \u7535\u8bdd\u901a\u77e5\uff0c\u624d\u80fd\u968f\u65f6\u53d6\u6d88\u6216\u63a5\u7ba1")
            }
            // When not in an interactive foreground state, a 20 s wake lock keeps the device awake
            // through setup.
            if (!interactiveForeground()) acquireCallWakeLock(w, 20000L)
            if (w.automatic) waitAutoAnswerDelay(w)
            // prerequisite returns null when everything is in place; otherwise it returns the
            // refusal text.
            prerequisite(true)?.let { throw CallProblem(it) }
            validateTarget(w)
            val helper = shell ?: throw CallProblem("Mika \u5185\u7f6e\u52a9\u624b\u672a\u8fde\u63a5")
            // Credentials are read on the IO dispatcher, and a null result aborts setup.
            val credentials = withContext(Dispatchers.IO) { settings.credentials() }
                ?: throw CallProblem("\u706b\u5c71\u51ed\u636e\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58")
            if (!probeAudio()) {
                throw CallProblem(audioDetail ?: "\u6b64\u8bbe\u5907\u7684\u53cc\u5411\u901a\u8bdd\u97f3\u9891\u4e0d\u53ef\u7528")
            }
            // probeAudio suspends, so it is rejected if the shell was replaced or the saved
            // audioMode no longer matches the mode this Work was configured with.
            if (shell !== helper || w.config.audioMode != settings.state.value.audioMode) {
                throw CallProblem("\u901a\u8bdd\u97f3\u9891\u8bbe\u7f6e\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5")
            }
            validateTarget(w)
            w.mediaStage = MediaStage.VOLC_CONNECT
            // Any failure to read the prompt snapshot aborts setup, so the call is never touched
            // without it.
            val ownerRules = withContext(Dispatchers.IO) {
                runCatching { instructions.promptSnapshot() }.getOrElse {
                    throw CallProblem("\u65e0\u6cd5\u8bfb\u53d6\u7535\u8bdd\u4ea4\u4ee3\uff0c\u672a\u7531 AI \u64cd\u4f5c\u7535\u8bdd")
                }
            }
            validateTarget(w)
            // The connection is bounded to 5000 ms. withTimeoutOrNull returns null on timeout, and
            // that null becomes a CallProblem.
            val session = withTimeoutOrNull(5000L) {
                openRealtimeSession(credentials, w, ownerRules)
            } ?: throw CallProblem("\u706b\u5c71\u5b9e\u65f6\u8bed\u97f3\u8fde\u63a5\u8d85\u65f6\uff0c\u672a\u7531 AI \u63a5\u7ba1")
            // The session is stored on the Work as soon as it exists, so it stays reachable from w
            // even if a later step throws.
            w.session = session
            // The session starts muted, and a false result means it is not ready to carry audio.
            if (!session.setMuted(true)) {
                throw CallProblem("\u706b\u5c71\u5b9e\u65f6\u8bed\u97f3\u672a\u8fdb\u5165\u5c31\u7eea\u72b6\u6001")
            }
            if (!withContext(Dispatchers.IO) { access.ready() }) {
                armed = false
                throw CallProblem("\u7cfb\u7edf\u901a\u8bdd\u7ba1\u7406\u6743\u9650\u4e0d\u53ef\u7528\uff0c\u672a\u7531 AI \u64cd\u4f5c\u7535\u8bdd")
            }
            // All checks are repeated here because the session connect and access.ready() both
            // suspended.
            prerequisite(true)?.let { throw CallProblem(it) }
            validateTarget(w)
            w.mediaStage = MediaStage.TELECOM_CONNECT
            if (w.direction == CallDirection.INCOMING) {
                val target = w.track ?: throw CallProblem("\u6765\u7535\u5df2\u7ed3\u675f")
                // Both flags are set before answer() is called, so the Work records an attempted
                // Telecom action even if the call throws.
                w.answerSent = true
                w.telecomActionIssued = true
                detail = "\u6b63\u5728\u7b49\u5f85 Android \u786e\u8ba4\u63a5\u542c"
                if (runCatching { target.call.answer(VideoProfile.STATE_AUDIO_ONLY) }.isFailure) {
                    throw CallProblem("Android \u672a\u80fd\u53d1\u51fa\u63a5\u542c\u8bf7\u6c42")
                }
                publish()
            } else {
                // managedCallPresent must return exactly false. Both true and null are treated as
                // a busy line.
                if (liveCalls().isNotEmpty() || managedCallPresent() != false) {
                    throw CallProblem("\u5df2\u6709\u901a\u8bdd\u6216\u65e0\u6cd5\u786e\u8ba4\u7a7a\u95f2\uff0c\u672a\u62e8\u53f7")
                }
                val sim = w.sim ?: throw CallProblem("\u6ca1\u6709\u53ef\u7528\u7684 SIM")
                val number = w.requestedNumber ?: throw CallProblem("\u6ca1\u6709\u53ef\u7528\u7684\u7535\u8bdd\u53f7\u7801")
                readSims()
                // Locked-screen dials need Telecom access to be confirmed again at this point.
                if (w.lockedDialTicket != null && !withContext(Dispatchers.IO) { access.ready() }) {
                    armed = false
                    throw CallProblem("\u7cfb\u7edf\u901a\u8bdd\u7ba1\u7406\u6743\u9650\u4e0d\u53ef\u7528\uff0c\u672a\u6267\u884c\u9501\u5c4f\u62e8\u51fa")
                }
                if (sims.none { it.handle == sim.handle }) {
                    throw CallProblem("\u9009\u5b9a\u7684\u62e8\u53f7 SIM \u5df2\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9")
                }
                prerequisite(true)?.let { throw CallProblem(it) }
                // The idle check is repeated because readSims and access.ready() may have
                // suspended since the first one.
                if (liveCalls().isNotEmpty() || managedCallPresent() != false) {
                    throw CallProblem("\u5df2\u6709\u901a\u8bdd\u6216\u65e0\u6cd5\u786e\u8ba4\u7a7a\u95f2\uff0c\u672a\u62e8\u53f7")
                }
                // Only an explicit false lets dialing proceed; null and true both refuse.
                if (isEmergency(number) != false) {
                    throw CallProblem("\u65e0\u6cd5\u786e\u8ba4\u6b64\u53f7\u7801\u53ef\u5b89\u5168\u62e8\u6253")
                }
                // The phone account extra selects the SIM, and the nested outgoing extras carry
                // w.id as a request token.
                val extras = Bundle().apply {
                    putParcelable("android.telecom.extra.PHONE_ACCOUNT_HANDLE", sim.handle)
                    putBundle("android.telecom.extra.OUTGOING_CALL_EXTRAS", Bundle().apply {
                        putString(TOKEN, w.id)
                    })
                }
                validateLockedDial(w)
                // As with answering, the flags are set before placeCall is attempted.
                w.placed = true
                w.telecomActionIssued = true
                // A null telecom (checkNotNull throws) or an exception from placeCall both leave
                // issued false.
                val issued = runCatching {
                    checkNotNull(telecom).placeCall(Uri.fromParts("tel", number, null), extras)
                }.isSuccess
                // A pending locked dial is finished only if its ticket is this Work's ticket. It
                // is finished before the rejection is thrown, so it is settled on both success and
                // failure.
                lockedDial?.takeIf { it.ticket === w.lockedDialTicket }?.let {
                    finishLockedDial(
                        it,
                        if (issued) "\u6b63\u5728\u7b49\u5f85 Android \u786e\u8ba4\u9501\u5c4f\u62e8\u53f7"
                        else "Android \u62d2\u7edd\u9501\u5c4f\u62e8\u53f7",
                    )
                }
                if (!issued) throw CallProblem("Android \u62d2\u7edd\u62e8\u53f7")
                // w.track is filled in from outside this method; runWork waits up to 10 s for it.
                if (!waitFor(10000L) { w.track != null }) {
                    throw CallProblem("\u672a\u6536\u5230\u8be5\u53f7\u7801\u7684 Android \u901a\u8bdd\u56de\u8c03\uff0c\u8bf7\u67e5\u770b\u7cfb\u7edf\u62e8\u53f7\u5668")
                }
            }
            // An answered incoming call gets 5 s to become ACTIVE. An outgoing call gets 55 s,
            // which leaves room for ringing.
            val limit = if (w.direction == CallDirection.INCOMING) 5000L else 55000L
            if (!waitFor(limit) { w.track?.phase == CallPhase.ACTIVE }) {
                throw CallProblem("Android \u672a\u786e\u8ba4\u901a\u8bdd\u63a5\u901a\uff0c\u7535\u8bdd\u7531\u7cfb\u7edf\u5904\u7406")
            }
            val target = w.track ?: throw CallProblem("\u901a\u8bdd\u5df2\u7ed3\u675f")
            // Handover requires a carrier call that is, by identity, the only live call.
            if (!carrierCall(target.call) || liveCalls().singleOrNull() !== target) {
                throw CallProblem("\u5f53\u524d\u901a\u8bdd\u65e0\u6cd5\u7531 AI \u5b89\u5168\u63a5\u7ba1")
            }
            // The wall-clock time is kept alongside elapsedRealtime. elapsedRealtime is monotonic,
            // so it still measures duration correctly if the clock is changed.
            w.activeAt = System.currentTimeMillis()
            w.activeElapsed = SystemClock.elapsedRealtime()
            // The wake lock is acquired again now that the call is connected, this time with no
            // explicit timeout argument.
            acquireCallWakeLock(w)
            w.bridging = true
            detail = "\u5df2\u63a5\u901a\uff0c\u6b63\u5728\u5efa\u7acb\u53cc\u5411\u97f3\u9891"
            publish()
            runAudio(w, helper, session)
        } catch (e: CancellationException) {
            if (BuildConfig.DEBUG) {
                e.suppressed.take(4).forEach { debugMediaException(w, it) }
            }
            throw e
        } catch (problem: CallProblem) {
            debugMediaException(w, problem)
            w.stopReason.record(problem.message ?: "AI \u7535\u8bdd\u672a\u5c31\u7eea")
        } catch (failure: CallMediaFailure) {
            debugMediaException(w, failure)
            // Keep an earlier stop reason; otherwise ask the shell why audio failed.
            if (w.stopReason.value == null) {
                w.stopReason.record(shellAudioFailure(w) ?: failure.message ?: "\u901a\u8bdd\u97f3\u9891\u5df2\u65ad\u5f00")
            }
        } catch (e: VolcRealtimeException) {
            debugMediaException(w, e)
            // Each VolcRealtimeException kind maps to its own message; unlisted kinds fall to the
            // last branch.
            w.stopReason.record(
                when (e.kind) {
                    VolcRealtimeException.Kind.AUTH ->
                        "\u706b\u5c71\u62d2\u7edd\u8ba4\u8bc1\uff0c\u8bf7\u68c0\u67e5\u7535\u8bdd\u8bed\u97f3\u51ed\u636e\u548c\u670d\u52a1\u5f00\u901a\u72b6\u6001"
                    VolcRealtimeException.Kind.RATE_LIMITED ->
                        "\u706b\u5c71\u5b9e\u65f6\u8bed\u97f3\u8fbe\u5230\u670d\u52a1\u9650\u989d\uff0c\u7535\u8bdd\u7531\u7cfb\u7edf\u5904\u7406"
                    VolcRealtimeException.Kind.TIMEOUT, VolcRealtimeException.Kind.NETWORK ->
                        "\u706b\u5c71\u5b9e\u65f6\u8bed\u97f3\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u7535\u8bdd\u7531\u7cfb\u7edf\u5904\u7406"
                    VolcRealtimeException.Kind.BACKPRESSURE ->
                        "\u706b\u5c71\u5b9e\u65f6\u97f3\u9891\u62e5\u585e\uff0c\u7535\u8bdd\u7531\u7cfb\u7edf\u5904\u7406"
                    else ->
                        "\u706b\u5c71\u5b9e\u65f6\u8bed\u97f3\u672a\u80fd\u7ee7\u7eed\uff0c\u8bf7\u68c0\u67e5\u901a\u8bdd\u914d\u7f6e"
                }
            )
        } catch (e: Exception) {
            debugMediaException(w, e)
            w.stopReason.record("AI \u97f3\u9891\u8fde\u63a5\u5931\u8d25\uff0c\u7535\u8bdd\u7531\u7cfb\u7edf\u5904\u7406")
        } finally {
            // NonCancellable lets finishWork's suspending cleanup complete even when runWork was
            // cancelled.
            withContext(NonCancellable) {
                WorkFinisher(this@CallRuntime, w).finish()
            }
        }
    }

    private fun acquireCallWakeLock(
        w: Work,
        timeoutMs: Long = CallStandbyPolicy.activeWakeBudgetMs(w.config.maxCallSeconds)
    ) {
        // Any earlier lock is dropped first, so a second acquire replaces it instead of leaving it
        // held.
        releaseCallWakeLock(w)
        runCatching {
            val lock = app.getSystemService(PowerManager::class.java)?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Mika:ActiveCall"
            ) ?: return
            // Without reference counting, one release frees the lock no matter how often it was
            // acquired.
            lock.setReferenceCounted(false)
            w.wakeLock = lock
            // The timeout frees the lock even if release never runs. The default budget comes from
            // maxCallSeconds.
            lock.acquire(timeoutMs)
        }.onFailure { debugMediaException(w, it) }
    }

    internal fun releaseCallWakeLock(w: Work) {
        val lock = w.wakeLock ?: return
        // The field is cleared before releasing, so a repeat call returns early.
        w.wakeLock = null
        runCatching { if (lock.isHeld) lock.release() }.onFailure { debugMediaException(w, it) }
    }

    internal suspend fun probeAudio(): Boolean {
        val helper = shell ?: return false
        val mode = settings.state.value.audioMode
        // Example: probe A takes epoch 1 and probe B takes epoch 2. If A finishes last, it skips
        // publishing but still returns its own result.
        val epoch = ++probeEpoch
        val response: Bundle? = withContext(Dispatchers.IO) { probeAudioOrNull(helper, mode) }
        // The result is dropped if the helper or audio mode changed during the IO call.
        if (helper !== shell || mode != settings.state.value.audioMode) return false
        val ready = response?.getBoolean("ready") == true
        // Only the newest probe updates the published state.
        if (epoch == probeEpoch) {
            audioReady = ready
            audioDetail = when {
                ready -> "音频路径具备运行条件，仍需双向实机验证"
                else -> response?.getString("reason")?.take(160)?.ifBlank { null } ?: "内置助手无法检测电话音频"
            }
            publish()
        }
        return ready
    }

    private suspend fun runAudio(
        w: Work,
        helper: IMikaShell,
        session: VolcRealtimeSession
    ) {
        val greetingPlan = CallPolicy.spokenGreeting(w.config.greeting, w.task != null)
        val connectedNotice = app.getString(
            if (greetingPlan.isBlank()) R.string.calls_notification_connected_waiting
            else R.string.calls_notification_connected
        )
        // show returns false when the notification can't be posted, and the || then throws.
        notifications.show(
            w.id,
            app.getString(R.string.calls_notification_connecting_audio),
            false
        ) || throw CallProblem("电话通知不可用，已交还系统")
        val seedTrack = w.track
        val connectedTrack = seedTrack
            ?: throw CallProblem("通话已结束")
        // The call, its suppression and the helper are checked before muting.
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper) {
            throw CallProblem("通话状态已变更，AI 未接入音频")
        }
        w.mediaStage = MediaStage.MUTE_ACQUIRE
        val mute = acquireTelecomMute(w, connectedTrack)
        // Acquiring the mute suspends, so everything is checked again, including that calls are
        // enabled and the mute is confirmed.
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper ||
            !settings.state.value.enabled ||
            !mute.isConfirmed(connectedTrack.service.telecomMuted, microphoneMuted())
        ) {
            throw CallProblem("通话状态或静音已变更，AI 未接入音频")
        }
        w.mediaStage = MediaStage.SHELL_OPEN
        w.audioHelper = helper
        // NonCancellable keeps cancellation from cutting the channel open short. audioHelper is
        // set before the open begins.
        val openedOrJoined = withContext(NonCancellable + Dispatchers.IO) { AudioChannelOpener(helper, this@CallRuntime, w).open() }
        if (!sameActiveMuteTarget(w, connectedTrack) || connectedTrack.suppressed || shell !== helper ||
            !settings.state.value.enabled ||
            !mute.isConfirmed(connectedTrack.service.telecomMuted, microphoneMuted())
        ) {
            throw CallProblem("通话状态或静音已变更，未发送语音")
        }
        // Remaining time budget. Example: maxCallSeconds 300 with 20 s already active gives
        // 280_000 ms, with a floor of 1 ms.
        val bridgeTimeoutMs = w.config.maxCallSeconds * 1000L -
            (SystemClock.elapsedRealtime() - w.activeElapsed)
        w.mediaStage = MediaStage.PCM_BRIDGE
        withTimeoutOrNull(bridgeTimeoutMs.coerceAtLeast(1L)) {
            AudioRun(
                openedOrJoined,
                session,
                greetingPlan,
                w,
                this@CallRuntime,
                connectedNotice,
                helper,
                connectedTrack,
                mute
            ).run()
        }
        // Reached when the bridge returns or times out. A wrap-up already in progress takes
        // precedence.
        if (w.stopReason.value == FAREWELL_ENDING) return
        if (!w.stopReason.record("已达到 AI 通话时长上限")) return
        w.mediaStage = MediaStage.RELEASE
        w.session?.close()
        // The call is hung up only if audio was restored and this Work is still the current one.
        val audioRestored = restoreAudio(w)
        w.aiActive = false
        w.bridging = false
        if (audioRestored && work === w && !connectedTrack.suppressed &&
            sameActiveMuteTarget(w, connectedTrack)
        ) {
            val disconnected = runCatching { connectedTrack.call.disconnect() }.isSuccess
            // Waits up to 5 s for the end, then checks once more.
            val verified = disconnected && (
                waitFor(5_000) { confirmedEnded(connectedTrack) } ||
                    confirmedEnded(connectedTrack)
            )
            val reason = if (disconnected) {
                if (verified) "达到时长上限，Android 已挂断" else "达到时长上限，Android 未确认挂断，已交还系统"
            } else "达到时长上限，Android 未确认挂断，已交还系统"
            // Replaces the generic time-limit reason with how the hang-up turned out.
            w.stopReason.refine("已达到 AI 通话时长上限", reason)
        }
    }

    /**
     * Waits up to 10 s until the shell reports that the farewell playback has passed the fence,
     * then leaves time for the farewell to be heard and checks once more.
     */
    internal suspend fun awaitFarewellPlayback(shell: IMikaShell, w: Work, fence: CallFarewellFence): Boolean {
        // A failed or null stats call counts as not reached. Missing numeric keys reach the fence
        // as -1.
        suspend fun reached(): Boolean {
            val stats = withContext(Dispatchers.IO) {
                runCatching { shell.callAudioStats(w.audioOwner) }.getOrNull()
            }
            return stats != null && stats.getBoolean("active") && fence.reached(
                stats.getLong("upPlaybackEpoch", -1L),
                stats.getLong("upPlaybackEpochDataBytes", -1L),
                stats.getLong("upPlaybackPrimeFrames", -1L),
                stats.getLong("upPlaybackHeadFrames", -1L),
                stats.getBoolean("upPlaybackHeadFresh"),
                stats.getBoolean("upPlaybackRouteReady"),
            )
        }
        // With a 10000 ms limit and a 50 ms delay, there are about 200 polls. On timeout the block
        // yields null, so the comparison returns false.
        val fenced = withTimeoutOrNull(10000L) {
            while (!reached()) delay(50L)
            true
        } == true
        if (!fenced) return false
        // Explicit farewells get 1 s and others 3.5 s.
        delay(if (fence.explicit) 1_000L else 3_500L)
        return reached()
    }

    /** Keeps at most 32 trimmed lines and skips empty lines and direct repeats. */
    fun appendTranscript(lines: MutableList<CallTranscriptLine>, role: String, text: String): Boolean {
        // Text is trimmed first and then cut to 240 characters. The new line is compared with the
        // last one by equals.
        val line = CallTranscriptLine(role, text.trim().take(240))
        if (line.text.isNotEmpty() && lines.lastOrNull() != line) {
            // At 32 lines the oldest is dropped before the add, so the size stays at 32.
            if (lines.size >= 32) {
                lines.removeAt(0)
            }
            lines.add(line)
            return true
        }
        return false
    }

    private suspend fun acquireTelecomMute(w: Work, tracked: Tracked): TelecomMuteLease {
        val target = tracked
        val service = target.service
        var baseline: TelecomMuteLease? = null
        // The first wait only needs a readable baseline. It keeps polling while fromBaseline
        // returns null or the target stops qualifying.
        val known = awaitMute {
            if (sameActiveMuteTarget(w, target) && !target.suppressed) {
                baseline = TelecomMuteLease.fromBaseline(service.telecomMuted, microphoneMuted())
                baseline != null
            } else {
                false
            }
        }
        val lease = baseline?.takeIf { known }
            ?: throw CallProblem("Android \u672a\u786e\u8ba4\u539f\u6709\u901a\u8bdd\u9759\u97f3\u72b6\u6001\uff0cAI \u672a\u63a5\u5165\u97f3\u9891")
        // The lease is stored on the Work before any mute request. This lets restore logic find it
        // even if a later step throws.
        w.muteLease = lease
        if (lease.needsMuteRequest) {
            // The request is marked before it is sent, so it is recorded even when requestMute
            // returns false.
            lease.markMuteRequested()
            if (!service.requestMute(target.call, true)) {
                throw CallProblem("Android \u672a\u63a5\u53d7\u672c\u6b21\u901a\u8bdd\u9759\u97f3\u8bf7\u6c42")
            }
        }
        // The second wait checks that the lease sees the muted state, using the same target checks
        // as the first.
        val confirmed = awaitMute {
            sameActiveMuteTarget(w, target) && !target.suppressed &&
                lease.isConfirmed(service.telecomMuted, microphoneMuted())
        }
        if (!confirmed) {
            throw CallProblem("Android \u672a\u786e\u8ba4\u901a\u8bdd\u9ea6\u514b\u98ce\u9759\u97f3\uff0cAI \u672a\u63a5\u5165\u97f3\u9891")
        }
        return lease
    }

    internal fun sameActiveMuteTarget(w: Work, target: Tracked): Boolean =
        target.phase == CallPhase.ACTIVE && sameMuteTarget(w, target)

    /**
     * A HOLDING call still counts here, while sameActiveMuteTarget additionally requires ACTIVE.
     */
    private fun sameMuteTarget(w: Work, target: Tracked): Boolean =
        work === w && w.track === target && isCurrentCall(target, target.id) &&
            (target.phase == CallPhase.ACTIVE || target.phase == CallPhase.HOLDING) &&
            target.service.tracks(target.call)

    /**
     * Returns null when AudioManager is missing or the read throws, and that null is passed to the
     * lease.
     */
    fun microphoneMuted(): Boolean? = runCatching {
        app.getSystemService(AudioManager::class.java)?.isMicrophoneMute
    }.getOrNull()

    /** Polls [ready] every 40 ms for up to 2 s. */
    private suspend fun awaitMute(ready: () -> Boolean): Boolean =
        withTimeoutOrNull(MUTE_ACK_MS) {
            while (!ready()) delay(40L)
            true
        } == true

    private suspend fun shellAudioFailure(w: Work): String? = withContext(Dispatchers.IO) {
        val helper = w.audioHelper ?: return@withContext null
        // If reading the stats throws, the result is null rather than a diagnostic.
        val stats = runCatching { helper.callAudioStats(w.audioOwner) }.getOrNull() ?: return@withContext null
        if (!stats.getBoolean("active")) shellAudioStopDiagnostic(stats.getString("reason")) else null
    }

    /** Restores both shell audio and the Telecom mute, even when the first step fails. */
    internal suspend fun restoreAudio(w: Work): Boolean {
        // Both results are held in vals before the && runs. This keeps a shell failure from
        // skipping the mute restore.
        val shellRestored = restoreShellAudio(w)
        val muteRestored = restoreTelecomMute(w)
        return shellRestored && muteRestored
    }

    // Releases the telecom mute lease held by this attempt and waits until the unmute is confirmed.
    private suspend fun restoreTelecomMute(w: Work): Boolean {
        val lease = w.muteLease ?: return true
        val target = w.track
        // sameCall is a function rather than a value so that each confirmation poll checks again
        // whether the tracked call is still the mute target.
        fun sameCall(): Boolean = target != null && sameMuteTarget(w, target)
        val action = lease.beginRelease(sameCall())
        if (action == TelecomMuteLease.Release.REQUEST_UNMUTE && target != null) {
            target.service.requestMute(target.call, false)
        }
        val restored = awaitMute {
            action.confirmed(sameCall(), target?.service?.telecomMuted, microphoneMuted())
        }
        // The lease is cleared only after the unmute is confirmed, so a failed restore leaves it
        // in place for a later release.
        if (restored) w.muteLease = null
        return restored
    }

    /**
     * Closes a call's capture and playback, then has the audio helper stop call audio and feeds its
     * stats to the media counters; the helper is cleared only on confirmed restoration, so a false
     * result leaves it set.
     */
    private suspend fun restoreShellAudio(w: Work): Boolean = withContext(Dispatchers.IO) {
        val helper = w.audioHelper
        // Each close is caught on its own, so one failure neither skips the other nor stops the helper
        // shutdown.
        try { w.capture?.close() } catch (error: Throwable) { debugMediaException(w, error) }
        try { w.playback?.close() } catch (error: Throwable) { debugMediaException(w, error) }
        w.capture = null
        w.playback = null
        if (helper == null) return@withContext true
        // True only when the shell reports audio stopped and the microphone given back.
        val restored = try {
            helper.stopCallAudio(w.audioOwner)
            helper.callAudioStats(w.audioOwner)?.let { stats ->
                run {
                    // Missing stats are passed as -1, and the silenced maximum stays -1 unless
                    // clientSilencedKnown is set.
                    w.mediaCounters.outputShellAccepted(
                        stats.getLong("upBytes", -1L),
                        stats.getLong("upWriteZeroCount", -1L),
                        stats.getLong("upWriteZeroMaxMs", -1L),
                        stats.getLong("upLastWriteAgeMs", -1L),
                        stats.getLong("upPlaybackHeadFrames", -1L),
                        stats.getLong("upFlushMaxMs", -1L),
                        if (stats.getBoolean("clientSilencedKnown")) stats.getLong("clientSilencedMaxMs", -1L) else -1L,
                    )
                    !stats.getBoolean("active") && stats.getBoolean("microphoneRestored")
                }
            } ?: false
        } catch (error: Throwable) {
            debugMediaException(w, error)
            false
        }
        if (restored) w.audioHelper = null
        restored
    }

    internal fun debugMediaException(w: Work, error: Throwable) {
        // At most four diagnostics are logged per attempt, and only in debug builds; only the
        // stage and the exception class name (up to 64 characters) are logged, never the message.
        if (!BuildConfig.DEBUG || w.mediaDiagnosticCount >= MAX_MEDIA_DIAGNOSTICS) return
        w.mediaDiagnosticCount++
        val type = error.javaClass.simpleName.take(64).ifBlank { "Exception" }
        Log.d("MikaCallMedia", "stage=${w.mediaStage.name} exception=$type")
    }

    // Wire value of the audio mode: 1 for direct, 2 otherwise.
    internal fun getWire(mode: CallAudioMode): Int =
        if (mode == CallAudioMode.DIRECT) 1 else 2

    internal fun fd(
        bundle: Bundle,
        key: String,
    ): ParcelFileDescriptor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        bundle.getParcelable(key, ParcelFileDescriptor::class.java)
    } else {
        @Suppress("DEPRECATION")
        bundle.getParcelable<ParcelFileDescriptor>(key)
    }

    private fun validateTarget(w: Work) {
        if (w.direction == CallDirection.INCOMING) {
            val t = w.track
            val config = t?.initialRingPolicy
            // An incoming call must be the only live call, match the expected id when one is
            // given, still be ringing, be unsuppressed, be tracked by its service and be a carrier
            // call.
            if (t == null || !isCurrentCall(t, w.expectedCallId) || t.phase != CallPhase.RINGING ||
                t.direction != CallDirection.INCOMING || t.suppressed || !t.service.tracks(t.call) || !carrierCall(t.call)
            ) throw CallProblem("来电已变化，AI 未接听")
            if (w.automatic) {
                if (!canAutomaticallyAnswerHere()) throw CallProblem("后台待命不可用，本次来电由系统电话处理")
                // Both the policy captured at ring time and the current settings must allow the
                // caller. The audio mode must be unchanged. The ring must be recent: observed at
                // 100000 ms elapsed, the call fails once the clock passes 128000.
                val current = settings.state.value
                if (autoPauseWriting || config == null ||
                    !CallPolicy.callerAllowed(config, t.number, t.ringObservedWallMs) ||
                    !CallPolicy.callerAllowed(current, t.number) ||
                    current.audioMode != w.config.audioMode ||
                    SystemClock.elapsedRealtime() - t.ringObservedAt > 28_000L
                ) throw CallProblem("来电已超时或不再符合自动接听规则")
            }
            return
        }
        val occupied = liveCalls().isNotEmpty()
        if (occupied) throw CallProblem("已有通话，未拨号")
        validateLockedDial(w)
    }

    private fun isCurrentCall(
        target: Tracked,
        expectedCallId: String?,
    ): Boolean {
        // singleOrNull returns null when there are zero live calls or two or more, so the identity
        // check fails in both cases.
        val current = liveCalls().singleOrNull()
        return current === target && (expectedCallId == null || target.id == expectedCallId)
    }

    private fun isPendingAutoAnswer(
        w: Work,
        target: Tracked,
    ): Boolean = w.automatic && w.track === target && target.phase == CallPhase.RINGING &&
        !target.suppressed && !w.answerSent && w.stopReason.value == null

    internal fun autoAnswerBlocker(
        config: CallConfig,
        notificationReady: Boolean? = null,
    ): String? = when {
        !config.audioVerified -> "请先确认当前模式的双向通话音频"
        !config.allowAllIncoming && config.allowedIncomingNumbers.isEmpty() -> "自动接听名单为空"
        else -> prerequisite(true, notificationReady) ?: if (audioReady) null else audioDetail ?: "设备通话音频尚未准备好"
    }

    /**
     * Checks run in this order and only the first failing one is reported; notificationReady lets
     * a caller pass a value it already has instead of calling notifications.ready() again.
     */
    internal fun prerequisite(ignoreWork: Boolean = false, notificationReady: Boolean? = null): String? = when {
        !settings.state.value.enabled -> "AI 电话已关闭"
        configuring -> "AI 电话正在配置"
        !armed || !access.hasPhonePermissions() -> "请先准备 AI 电话"
        shell == null -> "Mika 内置助手未连接"
        !settings.state.value.credentialsConfigured -> "请先配置火山实时语音凭据"
        !(notificationReady ?: notifications.ready()) -> "请允许 AI 电话通知，以便取消或接管"
        !ignoreWork && work?.direction == CallDirection.OUTGOING -> "已在处理另一通电话"
        else -> null
    }

    internal fun cancelWork(reason: String): Work? {
        val current = work ?: return null
        // The reason is recorded and the track suppressed before the job is cancelled, so both are
        // already set when the cancellation reaches it.
        current.stopReason.record(reason)
        current.track?.suppressed = true
        current.job?.cancel()
        publish()
        return current
    }

    internal suspend fun awaitCleanup(w: Work?): Boolean {
        if (w == null) return true
        // Returns false if the job has not finished within five seconds or its cleanup did not
        // confirm the audio restore.
        val cleared = withTimeoutOrNull(5_000L) {
            w.job?.join()
            // 等待该 Work 的清理完成。
            w.cleaned.await()
        }
        return cleared == true
    }

    internal suspend fun awaitResult(w: Work): CallActionResult = try {
        w.result.await()
    } catch (error: CancellationException) {
        // Cancelling this wait cancels the attempt only when it is manual, is still the current
        // work and no telecom action was issued; the CancellationException is always rethrown.
        if (!w.telecomActionIssued && !w.automatic && work === w) cancelWork("操作已取消，电话由系统处理")
        throw error
    }

    // Waits until a state change makes the test pass; false when the timeout runs out first.
    internal suspend fun waitFor(
        timeout: Long,
        test: () -> Boolean,
    ): Boolean = withTimeoutOrNull(timeout) {
        // first also tests the current value straight away, so a condition that already holds
        // returns without waiting for a change.
        changes.first { test() }
        true
    } == true

    internal fun publish() {
        val config = settings.state.value
        val enabled = config.enabled
        val calls = if (enabled) liveCalls() else emptyList()
        val current = calls.firstOrNull()
        val soleCallId = calls.singleOrNull()?.id
        // The transcript is cleared whenever the sole call id changes. This includes moving from
        // one call to two, because singleOrNull() then gives null.
        if (soleCallId != liveTranscriptCallId) {
            liveTranscriptCallId = soleCallId
            liveTranscript.clear()
        }
        val active = work.takeIf { enabled }
        val notificationReady = enabled && notifications.ready()
        // Pending needs exactly one live call, and that call must be the one the active work is
        // waiting to auto-answer.
        val pending = current != null && active != null && isPendingAutoAnswer(active, current) && calls.size == 1
        // Whole seconds left on the auto-answer delay, rounded up.
        val countdown = active?.autoDelayEndsAt
            ?.takeIf { pending }
            ?.let { it - SystemClock.elapsedRealtime() }
            ?.takeIf { it > 0L }
            ?.let { ((999 + it) / 1000).toInt() }
        // Rounds the remaining pause up to whole seconds: 1000 ms gives (999 / 1000) + 1 = 1, and
        // 1001 ms gives 2.
        val pauseSeconds = if (enabled && config.autoAnswer) {
            CallPolicy.autoAnswerPauseRemainingMs(config, System.currentTimeMillis())
                .takeIf { it > 0L }
                ?.let { (it - 1L) / 1000L + 1L }
        } else null
        val standbyNotify = enabled && config.autoAnswer && CallStandbyService.notificationsAvailable(app)
        val baseBlocker = if (enabled && config.autoAnswer) autoAnswerBlocker(config, notificationReady) else null
        // The checks run in priority order and the first failing one sets the standby message.
        // While a requested standby start is in progress, no blocker is reported.
        val standbyBlocked = if (enabled && config.autoAnswer) {
            when {
                !userUnlocked() -> "\u624b\u673a\u91cd\u542f\u540e\u987b\u5148\u7531\u673a\u4e3b\u89e3\u9501"
                !standbyNotify -> "\u8bf7\u5141\u8bb8\u540e\u53f0\u5f85\u547d\u901a\u77e5"
                baseBlocker != null -> baseBlocker
                pauseSeconds != null -> "\u81ea\u52a8\u63a5\u542c\u5df2\u6682\u505c"
                standbyStarting && standbyIncomingRequested -> null
                !isIncomingStandbyRunning() ->
                    standbyStartError ?: "\u8bf7\u5728\u7535\u8bdd\u9875\u9762\u542f\u52a8\u540e\u53f0\u5f85\u547d"
                else -> null
            }
        } else null
        // A base blocker always wins. Otherwise a blocker applies only when this process cannot
        // answer itself, and it falls back to a fixed message if standby reports nothing.
        val blocker = if (enabled && config.autoAnswer) {
            baseBlocker
                ?: if (!canAutomaticallyAnswerHere()) {
                    standbyBlocked ?: "\u540e\u53f0\u5f85\u547d\u6b63\u5728\u542f\u52a8"
                } else null
        } else null
        // The stage is chosen in priority order. A running countdown comes before preparing,
        // preparing before an automatic answer already sent, and only with no work in progress do
        // pause, blocker, standby or busy apply.
        val autoStage = when {
            countdown != null -> CallAutoAnswerStage.COUNTDOWN
            pending -> CallAutoAnswerStage.PREPARING
            active != null && active.automatic && active.answerSent &&
                active.stopReason.value == null && !active.aiActive -> CallAutoAnswerStage.ANSWERING
            enabled && config.autoAnswer -> when {
                pauseSeconds != null -> CallAutoAnswerStage.PAUSED
                blocker != null -> CallAutoAnswerStage.BLOCKED
                calls.isEmpty() && active == null && !unobservedManagedCall -> CallAutoAnswerStage.STANDBY
                else -> CallAutoAnswerStage.BUSY
            }
            else -> CallAutoAnswerStage.OFF
        }
        mutable.value = CallRuntimeState(
            enabled && armed && !configuring,
            current?.phase ?: when {
                active?.direction == CallDirection.OUTGOING -> CallPhase.DIALING
                enabled && unobservedManagedCall -> CallPhase.UNKNOWN
                else -> CallPhase.IDLE
            },
            current?.direction ?: active?.direction,
            calls.singleOrNull()?.id,
            current?.number ?: active?.requestedNumber,
            active != null && active.aiActive,
            if (enabled && unobservedManagedCall && current == null) {
                "Android \u6b63\u5728\u901a\u8bdd\uff0c\u4f46 Mika \u5c1a\u672a\u6536\u5230\u8be5\u901a\u8bdd\u7684\u56de\u8c03"
            } else detail,
            pending,
            autoStage,
            countdown,
            pauseSeconds,
            blocker.takeIf { autoStage == CallAutoAnswerStage.BLOCKED },
            liveTranscript.toList(),
            records.writeFailed.value,
            sims.map { it.info },
            shell != null,
            notificationReady,
            enabled && audioReady,
            audioDetail,
            enabled && current != null && current.phase == CallPhase.RINGING &&
                current.direction == CallDirection.INCOMING && !current.suppressed && calls.size == 1 &&
                (active == null ||
                    active.track === current && !active.answerSent && active.stopReason.value == null) &&
                prerequisite(true, notificationReady) == null && carrierCall(current.call),
            enabled && armed && current != null && current.phase != CallPhase.DISCONNECTING &&
                calls.size == 1 && carrierCall(current.call),
            active != null && active.stopReason.value == null,
            isIncomingStandbyRunning(),
            standbyStarting && standbyIncomingRequested,
            standbyBlocked,
            lockedDial?.ticket?.id,
            lockedDial?.let { remainingSeconds(it) },
            lockedDial?.claimed == true,
            lockedDialDetail
        )
        changes.value = changes.value + 1L
    }

    /**
     * Stores the message as detail, republishes, and returns a failed result that carries the same
     * message.
     */
    internal fun report(message: String): CallActionResult {
        detail = message
        publish()
        return fail(message)
    }

    /**
     * Calls in DISCONNECTING still count as live; only DISCONNECTED calls are left out.
     */
    internal fun liveCalls(): List<Tracked> =
        tracked.values.filter { it.call.state != Call.STATE_DISCONNECTED }

    /**
     * An untracked call counts as ended only when telecom positively reports no managed call. An
     * unknown (null) answer does not confirm the end.
     */
    internal fun confirmedEnded(t: Tracked): Boolean =
        t.call.state == Call.STATE_DISCONNECTED ||
            !tracked.containsKey(t.call) && managedCallPresent() == false

    internal fun managedCallPresent(): Boolean? =
        runCatching { telecom?.isInManagedCall }.getOrNull()

    internal fun isEmergency(number: String): Boolean? =
        runCatching { telephony?.isEmergencyNumber(number) }.getOrNull()

    private fun carrierCall(call: Call): Boolean {
        val d = call.details ?: return false
        // 0xd45: conference, emergency callback, external, self-managed, RTT and
        // network-identified emergency calls are not plain carrier calls.
        if (d.videoState != 0 || d.callProperties and 0xd45 != 0 || call.parent != null) return false
        if (call.children.isNotEmpty()) return false
        val rawHandle = d.handle
        val number = if (rawHandle != null) {
            // Only tel: handles with a number that CallPolicy accepts pass. A missing handle is
            // allowed through with a null number.
            if (rawHandle.scheme != "tel") return false
            CallPolicy.incomingNumber(rawHandle.schemeSpecificPart) ?: return false
        } else null
        val handle = d.accountHandle ?: return false
        if (subscription(handle) == null) return false
        // A number counts only when the emergency check returns false. An unknown result rejects
        // the call.
        return number == null || isEmergency(number) == false
    }

    /**
     * All four must match: direction, requested number, the SIM's account handle (null when the
     * work has no SIM), and the request token in the intent extras equal to the work id. Reading
     * the extras falls back to false if it throws.
     */
    private fun matchesOutgoing(w: Work, tracked: Tracked): Boolean =
        tracked.direction == CallDirection.OUTGOING &&
            tracked.number == w.requestedNumber &&
            tracked.call.details?.accountHandle == w.sim?.handle &&
            runCatching {
                tracked.call.details?.intentExtras
                    ?.getString(TOKEN) == w.id
            }.getOrDefault(false)

    @Suppress("DEPRECATION")
    internal suspend fun readSims() {
        // Without phone permissions the SIM list becomes empty instead of querying telecom.
        sims = if (!access.hasPhonePermissions()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) { loadSims() }
        }
    }

    /**
     * Negative subscription ids and any thrown exception both produce null.
     */
    internal fun subscription(handle: PhoneAccountHandle): Int? =
        runCatching {
            telephony?.createForPhoneAccountHandle(handle)?.subscriptionId?.takeIf { it >= 0 }
        }.getOrNull()

    /**
     * ERROR and RESTRICTED share one message; null details or an unlisted cause code get the
     * generic message.
     */
    private fun callEndMessage(call: Tracked): String =
        when (call.call.details?.disconnectCause?.code) {
            DisconnectCause.BUSY -> "\u5bf9\u65b9\u5360\u7ebf\uff0c\u901a\u8bdd\u5df2\u7ed3\u675f"
            DisconnectCause.ERROR, DisconnectCause.RESTRICTED -> "Android \u62a5\u544a\u901a\u8bdd\u5931\u8d25"
            DisconnectCause.MISSED -> "\u6765\u7535\u672a\u63a5"
            else -> "\u901a\u8bdd\u5df2\u7ed3\u675f"
        }

    /**
     * Main.immediate runs the block without redispatching when the caller is already on the main
     * thread.
     */
    private suspend fun <T> onMain(block: suspend () -> T): T =
        withContext(Dispatchers.Main.immediate) { block() }

    internal fun ok(message: String) = CallActionResult(true, message)

    internal fun fail(message: String) = CallActionResult(false, message)

    /** 自动接听开启时，将其暂停 1 分钟到 24 小时。 */
    suspend fun pauseAutoAnswer(minutes: Int): CallActionResult {
        if (minutes !in 1..1440) return fail("暂停时间须在 1 分钟到 24 小时之间")
        if (!settings.state.value.enabled || !settings.state.value.autoAnswer) {
            return fail("自动接听尚未开启")
        }
        // For example, 30 minutes adds 1,800,000 ms, computed in Long.
        return saveAutoPause(System.currentTimeMillis() + minutes * 60_000L)
    }

    /**
     * Validates the brief and the number, confirms the line is idle both before and after reading
     * SIMs, picks a SIM, then starts an outgoing Work and suspends until it has a result.
     */
    // 读取 SIM 前后各确认一次空闲，再按 ID 选出对应的运营商 SIM。
    private suspend fun dialNumber(
        brief: CallTaskBrief?,
        rawNumber: String,
        simId: String?,
    ): CallActionResult {
        val pending = brief?.let { raw ->
            try {
                raw.validatedSnapshot()
            } catch (e: IllegalArgumentException) {
                // An invalid brief becomes the report and returns from dial itself.
                return report(e.message ?: "本次拨打交代无效")
            }
        }
        prerequisite()?.let { return report(it) }
        if (lockedDial != null) return report("请先取消已安排的锁屏拨出")
        val number = CallPolicy.outgoingNumber(rawNumber)
            ?: return report("仅支持普通号码，不支持紧急号码、短号或控制代码")
        // A null result counts as unsafe, so only a definite false passes.
        if (isEmergency(number) != false) return report("紧急号码或无法确认安全的号码不能拨打")
        if (liveCalls().isNotEmpty() || work != null || managedCallPresent() != false) {
            return report("已有通话或无法确认空闲，未拨号")
        }
        readSims()

        // Repeated after readSims, so a call or locked dial that appears meanwhile still blocks
        // dialing.
        prerequisite()?.let { return report(it) }
        if (lockedDial != null) return report("请先取消已安排的锁屏拨出")
        if (liveCalls().isNotEmpty() || work != null || managedCallPresent() != false) {
            return report("已有通话或无法确认空闲，未拨号")
        }
        val state = settings.state.value
        val sim = CallPolicy.chooseOutgoingSim(sims.map { it.info }, simId, state.defaultOutgoingSimId)
            ?: return report(
                when {
                    // A stale saved default is named only when the caller passed no simId.
                    simId == null && state.defaultOutgoingSimId != null ->
                        "保存的默认拨号 SIM 已不可用，请重新选择"
                    sims.isEmpty() -> "没有可用于运营商通话的 SIM"
                    else -> "请选择一张有效的 SIM，或明确选择系统默认 SIM"
                },
            )
        val sessionSim = sims.single { it.info.id == sim.id }
        val job = Work(CallDirection.OUTGOING, state, requestedNumber = number, sim = sessionSim, task = pending)
        startWork(job)
        return awaitResult(job)
    }

    // Returns (settings saved, audio cleaned up, access restored).
    private suspend fun stopped(active: Work?): Triple<Boolean, Boolean, Boolean> = Triple(
        withContext(Dispatchers.IO) { saveSettings() },
        awaitCleanup(active),
        withContext(Dispatchers.IO) { restoreAccess() }
    )

    // Saves the current config with its first two flags switched off.
    private fun saveSettings(): Boolean = runCatching {
        settings.save(settings.state.value.copy(false, false))
    }.isSuccess

    private fun restoreAccess(): Boolean = access.rollback(shell)

    /**
     * Probes the shell's call audio with the runtime's wire value for the mode; any thrown error
     * yields null.
     */
    private fun probeAudioOrNull(shell: IMikaShell, mode: CallAudioMode): Bundle? {
        return try {
            shell.probeCallAudio(getWire(mode))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Turns each call-capable telecom account with an active subscription into a CarrierSim, skips
     * accounts without one, and returns an empty list on any exception.
     */
    private fun loadSims(): List<CarrierSim> {
        return try {
            val service = telecom ?: return emptyList()
            val defaultAccount = service.getDefaultOutgoingPhoneAccount("tel")
            val subscriptions = app.getSystemService(SubscriptionManager::class.java)
            service.callCapablePhoneAccounts.mapNotNull { account ->
                val id = subscription(account) ?: return@mapNotNull null
                val info = subscriptions?.getActiveSubscriptionInfo(id) ?: return@mapNotNull null
                // The label falls back to the 1-based slot when the name is blank or absent, so slot 0
                // becomes "SIM 1"; entries are then de-duplicated by id.
                CarrierSim(
                    CallSim(
                        "sim-$id",
                        info.displayName?.toString()?.take(80)
                            ?.takeIf(String::isNotBlank) ?: "SIM ${info.simSlotIndex + 1}",
                        account == defaultAccount,
                    ),
                    account,
                )
            }.distinctBy { it.info.id }
        } catch (_: Throwable) { emptyList() }
    }

    internal class Tracked(val call: Call, val service: MikaInCallService) {
        /**
         * The id and createdAt are fixed when the wrapper is built, while number, direction and
         * phase are getters that re-read the live Call on every access.
         */
        val id = UUID.randomUUID().toString()
        val number: String? get() = numberOf(call)
        /**
         * Null details, or any direction other than incoming or outgoing, gives null.
         */
        val direction: CallDirection? get() = call.details?.callDirection?.let { if (it == Call.Details.DIRECTION_INCOMING) CallDirection.INCOMING else if (it == Call.Details.DIRECTION_OUTGOING) CallDirection.OUTGOING else null }
        val createdAt = System.currentTimeMillis()
        var ringObservedAt = 0L
        var autoTried = false
        var ringObservedWallMs = 0L
        var initialRingPolicy: CallConfig? = null
        var suppressed = false
        /**
         * Both DISCONNECTING and DISCONNECTED fold into DISCONNECTING, and NEW and
         * SELECT_PHONE_ACCOUNT count as DIALING. For example, a call in STATE_SELECT_PHONE_ACCOUNT
         * reports CallPhase.DIALING.
         */
        val phase: CallPhase get() = when (call.state) {
            Call.STATE_RINGING -> CallPhase.RINGING
            Call.STATE_ACTIVE -> CallPhase.ACTIVE
            Call.STATE_HOLDING -> CallPhase.HOLDING
            Call.STATE_DISCONNECTING,
            Call.STATE_DISCONNECTED -> CallPhase.DISCONNECTING
            Call.STATE_NEW, Call.STATE_DIALING, Call.STATE_SELECT_PHONE_ACCOUNT -> CallPhase.DIALING
            Call.STATE_CONNECTING -> CallPhase.CONNECTING
            else -> CallPhase.UNKNOWN
        }
    }

    /**
     * Per-call record that bundles the outcome deferreds, the audio streams, the shell helper, the
     * mute lease and the realtime session for one direction.
     */
    internal class Work(
        val direction: CallDirection,
        val config: CallConfig,
        var track: Tracked? = null,
        val auto: Boolean = false,
        val requestedNumber: String? = null,
        val sim: CarrierSim? = null,
        val expectedCallId: String? = null,
        val task: CallTaskBrief? = null,
        val lockedDialTicket: LockedDialGate.Ticket? = null
    ) {
        val id = UUID.randomUUID().toString()
        val result = CompletableDeferred<CallActionResult>()
        val cleaned = CompletableDeferred<Boolean>()
        val transcript = mutableListOf<CallTranscriptLine>()
        val skipAutoDelay = CompletableDeferred<Unit>()
        val stopReason = CallStopReason()
        var wakeLock: PowerManager.WakeLock? = null
        var autoDelayEndsAt: Long? = null
        var job: Job? = null
        var capture: ParcelFileDescriptor.AutoCloseInputStream? = null
        var playback: ParcelFileDescriptor.AutoCloseOutputStream? = null
        var audioHelper: IMikaShell? = null
        var muteLease: TelecomMuteLease? = null
        var session: VolcRealtimeSession? = null
        var activeAt: Long? = null
        var activeElapsed = 0L
        /**
         * Starts at PREFLIGHT, the first value of MediaStage.
         */
        var mediaStage = MediaStage.PREFLIGHT
        var mediaDiagnosticCount = 0
        val mediaCounters = CallMediaCounters()
        var answerSent = false
        var manualAnswerRequested = false
        var aiActive = false
        var bridging = false
        var telecomActionIssued = false
        var placed = false
        /**
         * A fresh Binder per Work gives each record its own distinct token object.
         */
        val audioOwner = Binder()

        /**
         * True for an incoming call until answerSent is set; an outgoing Work is never pending.
         */
        val pendingRing get() = direction == CallDirection.INCOMING && !answerSent
        /**
         * An auto Work stops counting as automatic once manualAnswerRequested is set. For example,
         * auto=true with manualAnswerRequested=true gives false.
         */
        val automatic get() = auto && !manualAnswerRequested
    }

    internal class PendingLockedDial(
        val ticket: LockedDialGate.Ticket,
        val config: CallConfig,
        val sim: CarrierSim,
        val credentialsRevision: Long
    ) {
        /**
         * Every pending dial starts unclaimed.
         */
        var claimed = false
        var job: Job? = null
        var wakeLock: PowerManager.WakeLock? = null
    }

    internal enum class MediaStage { PREFLIGHT, VOLC_CONNECT, TELECOM_CONNECT, MUTE_ACQUIRE, SHELL_OPEN, PCM_BRIDGE, RELEASE }
}
