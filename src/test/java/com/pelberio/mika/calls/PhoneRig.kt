package com.pelberio.mika.calls

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.Phone
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telecom.IInCallAdapter
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.math.sin
import stubs.helper.HelperShellStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * The phone around the AI calls: one carrier SIM, the phone permissions, and Telecom's side of the
 * calls it hands to Mika's in-call service (answer, hang-up and mute reach the line as Telecom
 * would carry them out).
 */
class PhoneRig(private val app: MikaApp) {
    val sim = PhoneAccountHandle(ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "1")
    val service: MikaInCallService = Robolectric.buildService(MikaInCallService::class.java).create().get()
    private var reportedMute: Boolean? = null

    init {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING, true)
        val subscribed = ReflectionHelpers.callConstructor(TelephonyManager::class.java, from(Context::class.java, app), from(Int::class.javaPrimitiveType, 1))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForHandle(sim, subscribed)
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build())
        shadowOf(telecom).enablePhoneAccount(sim, true)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("SIM 1").buildSubscriptionInfo())
    }

    /** The owner's setup: [helper] attached, the voice key and [settings] saved with calls on, the calls prepared. */
    fun ready(helper: HelperShellStub, settings: (CallConfig) -> CallConfig) {
        assertTrue(helper.attachTo(app.phone.hub))
        app.calls.settings.saveCredentials("", "", "volc-api-key-123")
        app.calls.settings.save(settings(app.calls.settings.state.value).copy(enabled = true))
        val prepared = act { app.calls.prepare() }
        assertTrue(prepared.message, prepared.ok)
    }

    /** The owner leaves the phone in standby: Android keeps the standby service running. */
    fun standby() {
        assertTrue(app.calls.settings.authorizeBackgroundStandby())
        Robolectric.buildService(CallStandbyService::class.java, null).create().get().onStartCommand(null, 0, 1)
        waitFor("standby") { app.calls.state.value.backgroundStandbyRunning && app.calls.state.value.autoAnswerStage == CallAutoAnswerStage.STANDBY }
    }

    /** Runs [block] off the main thread, as a screen's coroutine does, while the main looper runs. */
    fun <T> act(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking(Dispatchers.IO) { block() } } }.start()
        waitFor("call action") { result != null }
        return result!!.getOrThrow()
    }

    /** Polls [done] while the main looper's clock keeps pace with real time and Telecom reports the mute. */
    fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) = Harness.waitFor(ms, what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        reportMute()
        done()
    }

    /** Telecom reports the call's mute state to the service and applies it to the microphone. */
    private fun reportMute() {
        val muted = @Suppress("DEPRECATION") service.callAudioState.isMuted
        if (muted == reportedMute) return
        reportedMute = muted
        app.getSystemService(AudioManager::class.java)!!.isMicrophoneMute = muted
        service.onMuteStateChanged(muted)
    }

    /** A carrier call on [sim] from or to [number], handed to the in-call service in [state]. */
    fun call(number: String, state: Int, direction: Int, intentExtras: Bundle? = null): Call {
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            from(Phone::class.java, null), from(String::class.java, "tc-$number"), from(InCallAdapter::class.java, null),
            from(String::class.java, app.packageName), from(Int::class.javaPrimitiveType, 35))
        shadowOf(call).setDetails(Call.Details(state, "tc-$number", Uri.fromParts("tel", number, null),
            TelecomManager.PRESENTATION_ALLOWED, null, 0, sim, 0, 0, null, 0, null, 0, null, null, intentExtras,
            System.currentTimeMillis(), null, direction, 0, null))
        shadowOf(call).setState(state)
        val telecom = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ ->
            when (m.name) {
                "answerCall" -> later { move(call, Call.STATE_ACTIVE) }
                "rejectCall", "disconnectCall" -> later { end(call) }
            }
            null
        }
        shadowOf(call).setInCallAdapter(ReflectionHelpers.callConstructor(InCallAdapter::class.java, from(IInCallAdapter::class.java, telecom)))
        shadowOf(service).addCall(call)
        service.onCallAdded(call)
        return call
    }

    fun move(call: Call, state: Int) {
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
    }

    /** The call ends, as after either side hung up. */
    fun end(call: Call) {
        move(call, Call.STATE_DISCONNECTED)
        shadowOf(service).removeCall(call)
        service.onCallRemoved(call)
    }

    private fun later(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    companion object {
        /** [ms] of a 300 Hz voice-loud tone, 16 kHz PCM16: someone speaking into the call. */
        fun speech(ms: Int): ByteArray = ByteArray(ms * 32).also { out ->
            for (i in 0 until out.size / 2) {
                val v = (6000 * sin(2 * Math.PI * 300 * i / 16000)).toInt()
                out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
            }
        }
    }
}
