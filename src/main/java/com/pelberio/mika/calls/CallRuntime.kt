/*
 * Holds the shared runtime state of the call feature: tracked telecom calls, SIM accounts, standby
 * service startup, locked dialling, live transcript and audio status. Callers read it through
 * StateFlow views, and coroutine work runs on a private scope. The companion holds fixed strings,
 * timing limits and static helpers that inspect a telecom Call.
 */
package com.pelberio.mika.calls

import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.calls.instructions.CallInstructionStore
import com.pelberio.mika.shell.IMikaShell
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class CallRuntime(
    private val app: MikaApp,
    private val settings: CallSettings,
    private val instructions: CallInstructionStore,
    private val access: CallTelecomAccess,
    private val notifications: CallNotifications,
    private val records: CallHistory
) {
    /** 已保存的通话记录。 */
    val history: StateFlow<List<CallRecord>> = records.observeAll()
    private var shell: IMikaShell? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val accessLock = Mutex()
    private var work: Work? = null
    private var sims: List<CarrierSim>? = null
    private val mutable = MutableStateFlow(CallRuntimeState())
    /**
     * Read-only view of mutable, so only this class can publish new state.
     */
    val state: StateFlow<CallRuntimeState> = mutable
    private val changes = MutableStateFlow(0L)
    /**
     * LinkedHashMap keeps calls in insertion order when iterated.
     */
    private val tracked = LinkedHashMap<Call, Tracked>()
    private val standbyRunning = MutableStateFlow(false)
    private var configuring = false
    private var unobservedManagedCall = false
    private var liveTranscriptCallId: String? = null
    private val liveTranscript = mutableListOf<CallTranscriptLine>()
    private var detail: String? = null
    private var audioReady = false
    private var audioDetail: String? = null
    private var autoPauseWriting = false
    private var standbyStarting = false
    private var standbyStartId: String? = null
    private var standbyStartTimeout: Job? = null
    private var standbyIncomingRequested = false
    private var standbyStartError: String? = null
    private var standbyService: CallStandbyService? = null
    private var lockedDial: PendingLockedDial? = null
    private val lockedDialGate = LockedDialGate()
    private var armed = false
    private var lockedDialDetail: String? = null
    private var probeEpoch = 0

    /**
     * Pairs the SIM info with the PhoneAccountHandle that Telecom uses to select that account.
     */
    private class CarrierSim(val info: CallSim, val handle: PhoneAccountHandle)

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
}
