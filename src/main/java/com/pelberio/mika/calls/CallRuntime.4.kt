/*
 * Keeps call-handling state in one place and drives it from the main thread. History edits and
 * refresh run inside onMain and return a CallActionResult built with ok or fail. saveAutoPause and
 * refresh both read settings, work and the live calls, then call publish. autoPauseWriting stops
 * auto-pause saves from overlapping, and accessLock makes probeArmed calls run one at a time.
 */
package com.pelberio.mika.calls

import android.telecom.Call
import android.telecom.TelecomManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallRuntime {
    private companion object {
        // Incoming calls whose number is not presented are treated as having no number.
        fun numberOf(call: Call): String? {
            // Returns null if the call has no details. It also returns null for an incoming call
            // whose number is not presented. Only tel handles are used: for "tel:123", the part
            // "123" is passed to CallPolicy.incomingNumber.
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            return details.handle?.takeIf { it.scheme == "tel" }?.schemeSpecificPart
                ?.let(CallPolicy::incomingNumber)
        }

        /**
         * A call that is still disconnecting already counts as disconnected.
         */
        fun disconnected(call: Call) =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING
    }

    /**
     * With a SupervisorJob, a child coroutine that fails does not cancel the other children of
     * this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val accessLock = Mutex()
    internal val records: CallHistory
    internal var work: Work? = null
    private val history: StateFlow<List<CallRecord>>
    private var armed = false
    private var autoPauseWriting = false
    internal var unobservedManagedCall = false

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
                        settings.save(settings.state.value.copy(autoPauseUntil = until))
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
            armed = withContext(Dispatchers.IO) { probeArmed(this@CallRuntime) }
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

}
