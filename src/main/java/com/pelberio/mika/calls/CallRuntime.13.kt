/*
 * Keeps the mutable call-handling state and a map of tracked telecom calls, and turns them into a
 * single CallRuntimeState snapshot on `mutable` each time publish() runs. Callers change the
 * fields first and then call publish(); report() does both for an error message. The helpers
 * decide whether a call is a plain carrier call on an active subscription, map phone accounts to
 * subscription ids, and load the SIM list on the IO dispatcher. Lookups that go through telecom or
 * telephony return null, not an error, when the service is absent or the call throws.
 */
package com.pelberio.mika.calls

import android.os.SystemClock
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import com.pelberio.mika.MikaApp
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CallRuntime(
    internal val app: MikaApp,
    private val settings: CallSettings,
    internal val access: CallTelecomAccess,
    internal val notifications: CallNotifications,
    internal val records: CallHistory
) {
    /**
     * Counts toward the first published flag only together with `enabled` and `!configuring`.
     */
    private var armed = false
    internal var audioDetail: String? = null
    internal var audioReady = false
    private var configuring = false
    internal var detail: String? = null
    internal var liveTranscriptCallId: String? = null
    internal var lockedDial: PendingLockedDial? = null
    internal var lockedDialDetail: String? = null
    internal var shell: IMikaShell? = null
    private var standbyIncomingRequested = false
    private var standbyStartError: String? = null
    internal var standbyStarting = false
    /**
     * When set while enabled, the published phase falls back to UNKNOWN and the auto-answer stage
     * cannot be STANDBY.
     */
    internal var unobservedManagedCall = false
    internal var work: Work? = null
    internal val mutable = MutableStateFlow(CallRuntimeState())
    /**
     * A counter that changes on every publish, so collectors are notified even when the new
     * snapshot compares equal to the old one.
     */
    private val changes = MutableStateFlow(0L)
    /**
     * Insertion order is kept, so the first live call in publish() is the earliest tracked call
     * that is still live.
     */
    private val tracked = LinkedHashMap<Call, Tracked>()
    internal var sims: List<CarrierSim> = emptyList()
    internal val liveTranscript = ArrayList<CallTranscriptLine>()

    internal fun publish() {
        val config = settings.state.value
        val enabled = config.enabled
        val calls = if (enabled) liveCalls() else emptyList()
        val current = calls.firstOrNull()
        val soleCallId = calls.singleOrNull()?.id
        // The transcript is cleared whenever the sole call id changes. This includes moving from
        // one call to two, because singleOrNull() then gives null.
        if (soleCallId != liveTranscriptCallId) {
            liveTranscriptCallId = soleCallId
            liveTranscript.clear()
        }
        val active = work.takeIf { enabled }
        val notificationReady = enabled && notifications.ready()
        // Pending needs exactly one live call, and that call must be the one the active work is
        // waiting to auto-answer.
        val pending = current != null && active != null && isPendingAutoAnswer(active, current) && calls.size == 1
        // Whole seconds left on the auto-answer delay, rounded up.
        val countdown = active?.autoDelayEndsAt
            ?.takeIf { pending }
            ?.let { it - SystemClock.elapsedRealtime() }
            ?.takeIf { it > 0L }
            ?.let { ((999 + it) / 1000).toInt() }
        // Rounds the remaining pause up to whole seconds: 1000 ms gives (999 / 1000) + 1 = 1, and
        // 1001 ms gives 2.
        val pauseSeconds = if (enabled && config.autoAnswer) {
            CallPolicy.autoAnswerPauseRemainingMs(config, System.currentTimeMillis())
                .takeIf { it > 0L }
                ?.let { (it - 1L) / 1000L + 1L }
        } else null
        val standbyNotify = enabled && config.autoAnswer && CallStandbyService.notificationsAvailable(app)
        val baseBlocker = if (enabled && config.autoAnswer) autoAnswerBlocker(config, notificationReady) else null
        // The checks run in priority order and the first failing one sets the standby message.
        // While a requested standby start is in progress, no blocker is reported.
        val standbyBlocked = if (enabled && config.autoAnswer) {
            when {
                !userUnlocked() -> "\u624b\u673a\u91cd\u542f\u540e\u987b\u5148\u7531\u673a\u4e3b\u89e3\u9501"
                !standbyNotify -> "\u8bf7\u5141\u8bb8\u540e\u53f0\u5f85\u547d\u901a\u77e5"
                baseBlocker != null -> baseBlocker
                pauseSeconds != null -> "\u81ea\u52a8\u63a5\u542c\u5df2\u6682\u505c"
                standbyStarting && standbyIncomingRequested -> null
                !isIncomingStandbyRunning() ->
                    standbyStartError ?: "\u8bf7\u5728\u7535\u8bdd\u9875\u9762\u542f\u52a8\u540e\u53f0\u5f85\u547d"
                else -> null
            }
        } else null
        // A base blocker always wins. Otherwise a blocker applies only when this process cannot
        // answer itself, and it falls back to a fixed message if standby reports nothing.
        val blocker = if (enabled && config.autoAnswer) {
            baseBlocker
                ?: if (!canAutomaticallyAnswerHere()) {
                    standbyBlocked ?: "\u540e\u53f0\u5f85\u547d\u6b63\u5728\u542f\u52a8"
                } else null
        } else null
        // The stage is chosen in priority order. A running countdown comes before preparing,
        // preparing before an automatic answer already sent, and only with no work in progress do
        // pause, blocker, standby or busy apply.
        val autoStage = when {
            countdown != null -> CallAutoAnswerStage.COUNTDOWN
            pending -> CallAutoAnswerStage.PREPARING
            active != null && active.automatic && active.answerSent &&
                active.stopReason.value == null && !active.aiActive -> CallAutoAnswerStage.ANSWERING
            enabled && config.autoAnswer -> when {
                pauseSeconds != null -> CallAutoAnswerStage.PAUSED
                blocker != null -> CallAutoAnswerStage.BLOCKED
                calls.isEmpty() && active == null && !unobservedManagedCall -> CallAutoAnswerStage.STANDBY
                else -> CallAutoAnswerStage.BUSY
            }
            else -> CallAutoAnswerStage.OFF
        }
        mutable.value = CallRuntimeState(
            enabled && armed && !configuring,
            current?.phase ?: when {
                active?.direction == CallDirection.OUTGOING -> CallPhase.DIALING
                enabled && unobservedManagedCall -> CallPhase.UNKNOWN
                else -> CallPhase.IDLE
            },
            current?.direction ?: active?.direction,
            calls.singleOrNull()?.id,
            current?.number ?: active?.requestedNumber,
            active != null && active.aiActive,
            if (enabled && unobservedManagedCall && current == null) {
                "Android \u6b63\u5728\u901a\u8bdd\uff0c\u4f46 Mika \u5c1a\u672a\u6536\u5230\u8be5\u901a\u8bdd\u7684\u56de\u8c03"
            } else detail,
            pending,
            autoStage,
            countdown,
            pauseSeconds,
            blocker.takeIf { autoStage == CallAutoAnswerStage.BLOCKED },
            liveTranscript.toList(),
            records.writeFailed.value,
            sims.map { it.info },
            shell != null,
            notificationReady,
            enabled && audioReady,
            audioDetail,
            enabled && current != null && current.phase == CallPhase.RINGING &&
                current.direction == CallDirection.INCOMING && !current.suppressed && calls.size == 1 &&
                (active == null ||
                    active.track === current && !active.answerSent && active.stopReason.value == null) &&
                prerequisite(true, notificationReady) == null && carrierCall(current.call),
            enabled && armed && current != null && current.phase != CallPhase.DISCONNECTING &&
                calls.size == 1 && carrierCall(current.call),
            active != null && active.stopReason.value == null,
            isIncomingStandbyRunning(),
            standbyStarting && standbyIncomingRequested,
            standbyBlocked,
            lockedDial?.ticket?.id,
            lockedDial?.let { remainingSeconds(it) },
            lockedDial?.claimed == true,
            lockedDialDetail
        )
        changes.value = changes.value + 1L
    }

    /**
     * Stores the message as detail, republishes, and returns a failed result that carries the same
     * message.
     */
    internal fun report(message: String): CallActionResult {
        detail = message
        publish()
        return fail(message)
    }

    /**
     * Calls in DISCONNECTING still count as live; only DISCONNECTED calls are left out.
     */
    internal fun liveCalls(): List<Tracked> =
        tracked.values.filter { it.call.state != Call.STATE_DISCONNECTED }

    /**
     * An untracked call counts as ended only when telecom positively reports no managed call. An
     * unknown (null) answer does not confirm the end.
     */
    internal fun confirmedEnded(t: Tracked): Boolean =
        t.call.state == Call.STATE_DISCONNECTED ||
            !tracked.containsKey(t.call) && managedCallPresent() == false

    internal fun managedCallPresent(): Boolean? =
        runCatching { telecom?.isInManagedCall }.getOrNull()

    internal fun isEmergency(number: String): Boolean? =
        runCatching { telephony?.isEmergencyNumber(number) }.getOrNull()

    private fun carrierCall(call: Call): Boolean {
        val d = call.details ?: return false
        // 0xd45: conference, emergency callback, external, self-managed, RTT and
        // network-identified emergency calls are not plain carrier calls.
        if (d.videoState != 0 || d.callProperties and 0xd45 != 0 || call.parent != null) return false
        if (call.children.isNotEmpty()) return false
        val rawHandle = d.handle
        val number = if (rawHandle != null) {
            // Only tel: handles with a number that CallPolicy accepts pass. A missing handle is
            // allowed through with a null number.
            if (rawHandle.scheme != "tel") return false
            CallPolicy.incomingNumber(rawHandle.schemeSpecificPart) ?: return false
        } else null
        val handle = d.accountHandle ?: return false
        if (subscription(handle) == null) return false
        // A number counts only when the emergency check returns false. An unknown result rejects
        // the call.
        return number == null || isEmergency(number) == false
    }

    /**
     * All four must match: direction, requested number, the SIM's account handle (null when the
     * work has no SIM), and the request token in the intent extras equal to the work id. Reading
     * the extras falls back to false if it throws.
     */
    private fun matchesOutgoing(w: Work, tracked: Tracked): Boolean =
        tracked.direction == CallDirection.OUTGOING &&
            tracked.number == w.requestedNumber &&
            tracked.call.details?.accountHandle == w.sim?.handle &&
            runCatching {
                tracked.call.details?.intentExtras
                    ?.getString("com.example.mika.CALL_REQUEST_TOKEN") == w.id
            }.getOrDefault(false)

    @Suppress("DEPRECATION")
    internal suspend fun readSims() {
        // Without phone permissions the SIM list becomes empty instead of querying telecom.
        sims = if (!access.hasPhonePermissions()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                // Pair each call-capable account with its active carrier subscription.
                val telecom = telecom ?: return@withContext emptyList<CarrierSim>()
                val subscriptions = app.getSystemService(SubscriptionManager::class.java)
                // Accounts with no subscription id, or whose subscription is not active, are
                // skipped.
                telecom.callCapablePhoneAccounts.mapNotNull { handle ->
                    val subscriptionId = subscription(handle) ?: return@mapNotNull null
                    val info = subscriptions?.getActiveSubscriptionInfo(subscriptionId) ?: return@mapNotNull null
                    CarrierSim(
                        CallSim(
                            info.simSlotIndex,
                            subscriptionId,
                            info.displayName?.toString().orEmpty(),
                            info.number.orEmpty()
                        ),
                        handle
                    )
                }
            }
        }
    }

    /**
     * Negative subscription ids and any thrown exception both produce null.
     */
    internal fun subscription(handle: PhoneAccountHandle): Int? =
        runCatching {
            telephony?.createForPhoneAccountHandle(handle)?.subscriptionId?.takeIf { it >= 0 }
        }.getOrNull()

    /**
     * ERROR and RESTRICTED share one message; null details or an unlisted cause code get the
     * generic message.
     */
    private fun callEndMessage(call: Tracked): String =
        when (call.call.details?.disconnectCause?.code) {
            DisconnectCause.BUSY -> "\u5bf9\u65b9\u5360\u7ebf\uff0c\u901a\u8bdd\u5df2\u7ed3\u675f"
            DisconnectCause.ERROR, DisconnectCause.RESTRICTED -> "Android \u62a5\u544a\u901a\u8bdd\u5931\u8d25"
            DisconnectCause.MISSED -> "\u6765\u7535\u672a\u63a5"
            else -> "\u901a\u8bdd\u5df2\u7ed3\u675f"
        }

    /**
     * Main.immediate runs the block without redispatching when the caller is already on the main
     * thread.
     */
    private suspend fun <T> onMain(block: suspend () -> T): T =
        withContext(Dispatchers.Main.immediate) { block() }

    internal fun ok(message: String) = CallActionResult(true, message)

    internal fun fail(message: String) = CallActionResult(false, message)

    internal class CallProblem(message: String) : Exception(message)

    internal class CarrierSim(val info: CallSim, val handle: PhoneAccountHandle)

    private companion object {
        // Unlike liveCalls(), this also treats DISCONNECTING as ended.
        fun disconnected(call: Call): Boolean =
            call.state == Call.STATE_DISCONNECTED || call.state == Call.STATE_DISCONNECTING

        // An incoming number is hidden unless its presentation is allowed, and non-tel handles
        // give null.
        fun numberOf(call: Call): String? {
            val details = call.details ?: return null
            if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
                details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
            ) return null
            return details.handle
                ?.takeIf { it.scheme == "tel" }
                ?.schemeSpecificPart
                ?.let { CallPolicy.incomingNumber(it) }
        }
    }
}
