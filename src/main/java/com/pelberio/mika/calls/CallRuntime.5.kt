/*
 * Arms and disarms AI call handling and places dials. Prepare and stop both run under one mutex,
 * so their steps never interleave. Each raises configuring around its slow helper or restore work
 * and publishes before and after, so observers see the change. Prepare arms only after every
 * precondition passes and the helper check returns null. Stop clears armed first, then cancels
 * work and restores system state.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CallRuntime {
    /**
     * True only after a prepare whose helper check returned null while access was ready; stop
     * clears it before anything else.
     */
    private var armed = false
    /**
     * Set only while prepare or stop holds accessLock, and cleared on every exit path, including a
     * thrown error in stop.
     */
    private var configuring = false
    internal var detail: String? = null
    private var lockedDial: PendingLockedDial? = null
    internal var shell: IMikaShell? = null
    private var work: Work? = null
    internal val access: CallTelecomAccess
    private val accessLock = Mutex()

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
                val result = withContext(NonCancellable + Dispatchers.IO) { checkHelper(helper) }
                // Enabled is read again because it may have been switched off while the check ran;
                // in that case the dialer is disabled and the runtime stays disarmed.
                if (!settings.state.value.enabled) {
                    withContext(NonCancellable + Dispatchers.IO) { disableDialer(helper) }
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
                withContext(NonCancellable) { restoreAfterStop(interrupted) }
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
}
