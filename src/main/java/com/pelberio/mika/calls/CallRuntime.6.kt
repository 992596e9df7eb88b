package com.pelberio.mika.calls

import android.app.KeyguardManager
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallRuntime {
    internal class CarrierSim(
        val info: CallSim,
        val handle: PhoneAccountHandle
    )

    private lateinit var app: MikaApp
    private lateinit var scope: CoroutineScope
    lateinit var settings: CallSettings
        private set
    private lateinit var lockedDialGate: LockedDialGate
    private var standbyService: CallStandbyService? = null
    private var standbyStarting = false
    private var work: Work? = null
    private var sims: List<CarrierSim> = emptyList()
    private var lockedDial: PendingLockedDial? = null
    private var lockedDialDetail: String? = null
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
            telecomManagementAvailable(this@CallRuntime)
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
        dial.job = scope.launch(start = CoroutineStart.LAZY) { runLockedDial(this@CallRuntime, dial) }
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

    private companion object {
        fun disconnected(call: Call) =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            return (details.handle?.takeIf { it.scheme == "tel" }?.schemeSpecificPart)
                ?.let(CallPolicy::incomingNumber)
        }
    }
}
