/*
 * Connects the system in-call service to the app's CallRuntime. Each added call is recorded and
 * given a shared callback that forwards state and detail changes. Removal, unbind and destroy undo
 * that registration and report the removal. Mute reports from both the legacy audio-state callback
 * and the newer mute callback pass through TelecomMuteState, and only CHANGED results reach the
 * runtime. requestMute lets the runtime mute or unmute only the one tracked live call.
 */
package com.pelberio.mika.calls

import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.util.Log
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp

class MikaInCallService : InCallService() {
    /**
     * Looked up on every access rather than cached; this throws ClassCastException if the
     * application is not a MikaApp.
     */
    private val runtime: CallRuntime get() = (application as MikaApp).calls
    /**
     * Holds the calls this service registered the callback on, in insertion order; clearCalls
     * empties it.
     */
    private val attached = linkedSetOf<Call>()
    /**
     * The flag is true on API 34 and newer, where onMuteStateChanged exists.
     */
    private val muteState = TelecomMuteState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private var muteDebugEvents = 0
    internal val telecomMuted: Boolean? get() = muteState.value
    /**
     * A single instance, so the same object can be passed to unregisterCallback later.
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = runtime.onCallChanged(this@MikaInCallService, call)
        override fun onDetailsChanged(call: Call, details: Call.Details) = runtime.onCallChanged(this@MikaInCallService, call)
    }

    // A call is tracked only while it is the single call that has not disconnected.
    internal fun tracks(call: Call): Boolean = attached.contains(call) && calls.filter { it.state != Call.STATE_DISCONNECTED }.singleOrNull() == call

    internal fun requestMute(call: Call, muted: Boolean): Boolean {
        // Muting needs an active call, but unmuting is also allowed on a held call, so muted=true
        // on a holding call returns false without calling setMuted. A throwing setMuted is turned
        // into false by runCatching.
        val acceptsMutation = call.state == Call.STATE_ACTIVE || (!muted && call.state == Call.STATE_HOLDING)
        return acceptsMutation && tracks(call) &&
            runCatching {
                debugMute("request", muted)
                setMuted(muted)
            }.isSuccess
    }

    @Suppress("DEPRECATION")
    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        reportMute(TelecomMuteState.Source.LEGACY_AUDIO, audioState.isMuted)
    }

    override fun onMuteStateChanged(isMuted: Boolean) {
        reportMute(TelecomMuteState.Source.MUTE_CALLBACK, isMuted)
    }

    private fun reportMute(source: TelecomMuteState.Source, muted: Boolean) {
        val update = muteState.update(source, muted)
        // The ignored-legacy case is checked first, so a dropped legacy report is logged as
        // legacy_ignored, not legacy_audio.
        val debugSource = when {
            update == TelecomMuteState.Update.IGNORED_LEGACY -> "legacy_ignored"
            source == TelecomMuteState.Source.LEGACY_AUDIO -> "legacy_audio"
            else -> "mute_callback"
        }
        debugMute(debugSource, muted)
        if (update == TelecomMuteState.Update.CHANGED) {
            runtime.onTelecomMuteChanged(this, muted)
        }
    }

    private fun debugMute(source: String, muted: Boolean) {
        // Logs only in debug builds, at most 24 lines until clearCalls resets the count.
        if (BuildConfig.DEBUG && muteDebugEvents < 24) {
            muteDebugEvents++
            Log.d("MikaCallMute", "source=$source muted=$muted")
        }
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // The call is added before the runtime is told, so tracks(call) can already be true inside
        // runtime.onCallAdded.
        attached.add(call)
        call.registerCallback(callback)
        runtime.onCallAdded(this, call)
    }

    override fun onCallRemoved(call: Call) {
        // The call is unregistered and dropped first, so during runtime.onCallRemoved tracks() is
        // false and requestMute refuses it.
        call.unregisterCallback(callback)
        attached.remove(call)
        runtime.onCallRemoved(this, call)
        super.onCallRemoved(call)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        clearCalls()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        clearCalls()
        super.onDestroy()
    }

    private fun clearCalls() {
        // A copy is taken before clearing, so the runtime sees an empty set while each removal is
        // reported. A second call, from onUnbind then onDestroy, finds nothing to remove.
        val removing = attached.toList()
        attached.clear()
        muteState.reset()
        muteDebugEvents = 0
        removing.forEach {
            it.unregisterCallback(callback)
            runtime.onCallRemoved(this, it)
        }
    }
}
