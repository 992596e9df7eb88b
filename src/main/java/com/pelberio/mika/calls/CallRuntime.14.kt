/*
 * Holds the runtime state for telephony calls. Each handled call gets a Work record, keyed by its
 * id in `working`, a map shared with CallWorkRegistry. Live telecom Call objects are wrapped as
 * Tracked entries, and a Work points at its Tracked through `track`. PendingLockedDial keeps a
 * locked-dial ticket with its config, SIM and credentials revision. Blocking I/O jobs run on a
 * SupervisorJob scope, so one failed child does not cancel its siblings.
 */
package com.pelberio.mika.calls

import android.os.Binder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.UserManager
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import com.pelberio.mika.shell.IMikaShell
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

class CallRuntime(private val owner: MikaApp) {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val working = LinkedHashMap<String, Work>()
    private val work = CallWorkRegistry(working)
    private val tracked = LinkedHashMap<Call, Tracked>()
    private val config = CallConfigStore(owner)
    /**
     * Takes the traceId from the most recently inserted Work whose call is not disconnecting. A
     * Work with no track still qualifies, because its null phase never equals DISCONNECTING. An
     * empty map yields null.
     */
    private val capabilityGate = CallCapabilityGate(traceId = {
        working.values.lastOrNull { it.track?.phase != CallPhase.DISCONNECTING }?.config?.traceId
    })
    private val lockedDialGate = LockedDialGate(owner)
    private val lockGuard = CallLockGuard(owner, io)
    private val activeCount = AtomicInteger()
    private val excludeRecents = AtomicBoolean(false)
    private val mutationLock = AtomicBoolean()
    private val voiceBroadcastMonitor = VoiceBroadcastMonitor(owner)
    /**
     * Starts as LOCKED only when the platform reports file-based encryption as locked at
     * construction time; otherwise the state is UNKNOWN.
     */
    @Volatile private var lockState: CallLockState = if (owner.platform.isFbeLocked()) CallLockState.LOCKED else CallLockState.UNKNOWN
    @Volatile private var isDefaultDialer = false
    private var outCounter = AtomicInteger()
    private var telecom: TelecomManager? = null
    private var sms: SmsManager? = null
    private var users: UserManager? = null
    private class Wait<T> {
        /**
         * The conflated channel buffers at most one deferred, and a newer send replaces an older
         * one that was not yet received.
         */
        val callback = Channel<CompletableDeferred<T>>(Channel.CONFLATED)
        val mutex = Mutex()
    }

    private class Tracked(val call: Call, val service: MikaInCallService) {
        /**
         * The id and createdAt are fixed when the wrapper is built, while number, direction and
         * phase are getters that re-read the live Call on every access.
         */
        val id = UUID.randomUUID().toString()
        val number: String? get() = call.numberOf()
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
    private class Work(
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

    private class PendingLockedDial(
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

    private class CarrierSim(val info: CallSim, val handle: PhoneAccountHandle)
    private enum class MediaStage { PREFLIGHT, VOLC_CONNECT, TELECOM_CONNECT, MUTE_ACQUIRE, SHELL_OPEN, PCM_BRIDGE, RELEASE }

    private companion object
}
