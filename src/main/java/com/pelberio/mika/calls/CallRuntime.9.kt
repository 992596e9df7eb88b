/*
 * Runs one AI-handled phone call from its first checks to teardown. runWork checks the
 * notification, wake state, prerequisites, credentials and audio, then opens a
 * VolcRealtimeSession. It then either answers the tracked incoming Call or places an outgoing one
 * through Telecom, waits until that call is ACTIVE and only then hands it to runAudio. The class's
 * mutable fields (armed, detail, shell, sims, lockedDial) can change while runWork is suspended,
 * so it repeats its checks after each suspension. Every failure becomes a stop reason on the Work,
 * cancellation is rethrown, and finishWork always runs last.
 */
package com.pelberio.mika.calls

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.VideoProfile
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Only the application context is passed to the helpers. The Main.immediate scope uses a
 * SupervisorJob, so one failing child coroutine does not cancel the others.
 */
class CallRuntime(context: Context) {
    /**
     * Cleared whenever access.ready() reports false during setup.
     */
    private var armed = false
    /**
     * Used as the stop reason when probeAudio fails; a generic message is used when it is null.
     */
    private var audioDetail: String? = null
    /**
     * Status text passed to notifications.show and set before publish() at each visible step.
     */
    private var detail: String? = null
    /**
     * Matched to a Work by identity of its ticket, not by equality.
     */
    private var lockedDial: PendingLockedDial? = null
    /**
     * runWork keeps its own copy and later requires the field to still hold that same instance.
     */
    private var shell: IMikaShell? = null
    private var work: Work? = null
    val settings = CallSettings(context.applicationContext)
    private val access = CallTelecomAccess(context.applicationContext)
    private val notifications = CallNotifications(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Refreshed by readSims just before dialing, so the chosen SIM is checked against the current
     * list.
     */
    private var sims: List<CarrierSim> = emptyList()

    /**
     * An expected refusal whose message is recorded verbatim as the stop reason.
     */
    private class CallProblem(message: String) : Exception(message)

    private class CarrierSim(val info: CallSim, val handle: PhoneAccountHandle)

    private companion object {
        // A call that is still disconnecting already counts as gone.
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        // Incoming numbers are only exposed when the caller allows presentation.
        fun numberOf(call: Call): String? {
            // Calls without details yield no number.
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING && details.handlePresentation != 1) {
                return null
            }
            // Only tel: handles give a number; any other scheme gives null.
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }

    /**
     * Setup progresses through these stages in order. runWork itself advances w.mediaStage to
     * VOLC_CONNECT and then TELECOM_CONNECT.
     */
    private enum class MediaStage {
        PREFLIGHT,
        VOLC_CONNECT,
        TELECOM_CONNECT,
        MUTE_ACQUIRE,
        SHELL_OPEN,
        PCM_BRIDGE,
        RELEASE,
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
                VolcRealtimeSession.connect(credentials, w.config, ownerRules)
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
                        putString("com.example.mika.CALL_REQUEST_TOKEN", w.id)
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
                finishWork(w)
            }
        }
    }
}
