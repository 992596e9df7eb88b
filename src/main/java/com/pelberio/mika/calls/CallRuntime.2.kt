/*
 * Builds the call runtime from call settings, instructions, telecom access, notifications and
 * history, and exposes a combined state plus the persisted history. The init block starts several
 * coroutines. They track the current shell, follow mode, switch and credential changes, load
 * history and instructions, re-evaluate standby, read whether access is armed and which SIMs
 * exist, and enforce standby for the active call.
 */
package com.pelberio.mika.calls

import android.os.SystemClock
import android.telecom.Call
import android.telecom.TelecomManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.calls.instructions.CallInstructionStore
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallRuntime(private val app: MikaApp) {
    val settings = CallSettings.create(app)

    val instructions = CallInstructionStore.create(app)

    private val access = CallTelecomAccess(app)

    private val notifications = CallNotifications(app)

    private val records = CallHistory(app)

    // The persisted call history.
    val history: StateFlow<List<CallRecord>> = records.state

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
     * runs the collectors on the main thread, except where they switch to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Guards the read of armed, which runs on the IO dispatcher.
     */
    private val accessLock = Mutex()
    private var armed = false
    private var shell: IMikaShell? = null

    private val mutable = MutableStateFlow(CallRuntimeState())

    val state: StateFlow<CallRuntimeState> = mutable.asStateFlow()

    private val changes = MutableStateFlow(0L)
    // Telecom calls being tracked.
    private val tracked = LinkedHashMap<Call, Tracked>()

    // Carrier SIMs.
    private var sims: List<CarrierSim> = emptyList()

    private val standbyRunning = MutableStateFlow(false)

    private val lockedDialGate = LockedDialGate { SystemClock.elapsedRealtime() }

    private val liveTranscript: MutableList<CallTranscriptLine> = mutableListOf()

    private companion object {
        // A call that is still disconnecting already counts as disconnected.
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            // A withheld incoming caller-id has no usable number; only tel: handles carry one.
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            // Only tel handles are used, so a handle "tel:+15551234" passes "+15551234" to
            // CallPolicy.incomingNumber, while any other scheme gives null.
            return details.handle?.takeIf {
                it.scheme == "tel"
            }?.schemeSpecificPart?.let { CallPolicy.incomingNumber(it) }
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
        // React only when the mode or the switch changes.
        scope.launch {
            // Starting from null and false, the first configuration is acted on unless it matches
            // that pair.
            var previousMode: CallMode? = null
            var previousEnabled = false
            settings.state.collect { config ->
                if (config.mode == previousMode && config.enabled == previousEnabled) return@collect
                previousMode = config.mode
                previousEnabled = config.enabled
                // Only entering control mode is handled here; turning control off starts nothing
                // in this collector.
                if (config.controlOn) enterControlMode()
            }
        }
        // React to credential changes.
        scope.launch {
            // Seeding with the current revision means the first collected value, if unchanged,
            // does nothing, so startup does not disarm.
            var seen = settings.credentialsRevision.value
            settings.credentialsRevision.collect { revision ->
                val changed = revision != seen
                seen = revision
                // If the new credentials leave settings not ready, the shell stops and settings
                // disarm. If they are ready and control is on, disarm then arm re-arms with the
                // new credentials.
                if (changed && !settings.ready) {
                    shell?.stop()
                    settings.disarm()
                } else if (changed && settings.controlOn) {
                    settings.disarm()
                    settings.arm()
                }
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
        // Re-evaluate standby when its inputs change.
        scope.launch {
            // Mapping to pause with distinctUntilChanged ignores other settings edits.
            // collectLatest cancels a running standby call when new inputs arrive.
            combine(settings.state.map { it.pause }.distinctUntilChanged(), app.foreground.visible,
                    standbyRunning) { pause, visible, running -> Triple(pause, visible, running) }
                .collectLatest { (pause, visible, running) ->
                    standby(pause, visible, running)
                }
        }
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
        // Standby enforcer: follows the foreground state and the call state.
        scope.launch {
            val resume = CallStandbyResumeGate()
            combine(app.foreground.visible, state) { visible, current -> visible to current }
                .collect { (visible, current) ->
                    val key = current.active?.key
                    // With no active call, the resume gate is cleared instead of holding a stale
                    // key.
                    if (key == null) {
                        resume.clear()
                        return@collect
                    }
                    // Standby is enforced only while the app is visible and the state asks for
                    // standby, recorded per active call key.
                    val enforce = visible && current.standby
                    resume.setStatus(key, enforce)
                }
        }
    }

}
