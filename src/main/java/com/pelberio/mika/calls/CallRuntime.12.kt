/*
 * Holds the runtime state of AI-handled calls and decides whether the current attempt may go
 * ahead. Each attempt is a Work object. The runtime flags (configuring, armed, shell, audioReady)
 * feed prerequisite and autoAnswerBlocker, which return either a single user-facing reason or
 * null. validateTarget throws CallProblem when the tracked call no longer fits the attempt. The
 * restore helpers undo telecom mute and shell audio at the end of an attempt. Waiters suspend in
 * waitFor on the changes flow, and cancelWork stops an attempt and then calls publish;
 * awaitCleanup waits at most five seconds for its job to finish.
 */
package com.pelberio.mika.calls

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.shell.IMikaShell
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class CallRuntime(
    context: Context,
    private val settings: CallSettings,
    internal val scope: CoroutineScope,
) {
    internal class CallProblem(message: String) : Exception(message)

    private var configuring: Boolean = false
    private var armed: Boolean = false
    private var autoPauseWriting: Boolean = false
    internal var shell: IMikaShell? = null
    internal var work: Work? = null
    internal var audioReady: Boolean = false
    internal var audioDetail: String? = null
    /**
     * waitFor re-runs its test each time this flow emits; a StateFlow skips values equal to the
     * current one, so only a new value wakes waiters.
     */
    private val changes: MutableStateFlow<Long> = MutableStateFlow(0L)
    internal val access: CallTelecomAccess = CallTelecomAccess(context)
    internal val notifications: CallNotifications = CallNotifications(context)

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

    private suspend fun restoreShellAudio(w: Work): Boolean = withContext(Dispatchers.IO) {
        val bound = shell
        if (bound == null) {
            // With no shell bound and no audio selection on the attempt, there is nothing to undo.
            if (w.selection == null) return@withContext true
            return@withContext try {
                // With no shell, this counts as restored only on API 31–32 while call audio is
                // active and Bluetooth permission is missing; a SecurityException also counts as
                // restored.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    access.audioManager.isCallAudioActive &&
                    !access.hasBluetoothPermission()
            } catch (ignored: SecurityException) {
                true
            }
        }
        runCatching {
            // The timeout bounds the shell call, and any failure, including the timeout, is
            // reported as false.
            bound.withTimeout(CallAudioContract.SHELL_MICROPHONE_COMMAND_TIMEOUT_MS) { endCallAudio() }
            true
        }.getOrDefault(false)
    }

    internal fun debugMediaException(w: Work, error: Throwable) {
        // At most four diagnostics are logged per attempt, and only in debug builds; only the
        // stage and the exception class name (up to 64 characters) are logged, never the message.
        if (!BuildConfig.DEBUG || w.mediaDiagnosticCount >= 4) return
        w.mediaDiagnosticCount++
        val type = error.javaClass.simpleName.take(64).ifBlank { "Exception" }
        Log.d("MikaCallMedia", "stage=${w.mediaStage.name} exception=$type")
    }

    // Wire value of the audio mode: 1 for direct, 2 otherwise.
    internal val CallAudioMode.wire: Int
        get() = if (this == CallAudioMode.DIRECT) 1 else 2

    internal fun Bundle.fd(
        key: String,
    ): ParcelFileDescriptor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, ParcelFileDescriptor::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable<ParcelFileDescriptor>(key)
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

    private fun autoAnswerBlocker(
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
    private fun prerequisite(ignoreWork: Boolean = false, notificationReady: Boolean? = null): String? = when {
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
        // Returns false if the job has not finished within five seconds; an attempt with no job
        // counts as cleared.
        val cleared = withTimeoutOrNull(5_000L) {
            w.job?.join()
            true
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
}
