/*
 * Holds one immutable snapshot of a call's runtime status: phase, direction, auto-answer
 * countdowns, live transcript, SIM choices, readiness flags, permitted actions and locked-dial
 * progress. Every field has a default, so the no-argument instance is an unprepared IDLE call with
 * no actions allowed, and any change needs a new instance, for example via copy.
 */
package com.pelberio.mika.calls

data class CallRuntimeState(
    val prepared: Boolean = false,
    val phase: CallPhase = CallPhase.IDLE,
    val direction: CallDirection? = null,
    val callId: String? = null,
    val number: String? = null,
    val aiActive: Boolean = false,
    val detail: String? = null,
    val pendingAutoAnswer: Boolean = false,
    val autoAnswerStage: CallAutoAnswerStage = CallAutoAnswerStage.OFF,
    val autoAnswerRemainingSeconds: Int? = null,
    val autoAnswerPauseRemainingSeconds: Long? = null,
    val autoAnswerBlockedReason: String? = null,
    val liveTranscript: List<CallTranscriptLine> = emptyList(),
    val historyWriteFailed: Boolean = false,
    val simOptions: List<CallSim> = emptyList(),
    val shellConnected: Boolean = false,
    val notificationsAvailable: Boolean = false,
    val audioReady: Boolean = false,
    val audioDetail: String? = null,
    val canAnswer: Boolean = false,
    val canHangUp: Boolean = false,
    val canTakeOver: Boolean = false,
    val backgroundStandbyRunning: Boolean = false,
    val backgroundStandbyStarting: Boolean = false,
    val backgroundStandbyBlockedReason: String? = null,
    val lockedDialRequestId: String? = null,
    val lockedDialRemainingSeconds: Int? = null,
    val lockedDialPreparing: Boolean = false,
    val lockedDialDetail: String? = null
) {
    /**
     * Prints only five fields; the number, call id, detail texts and transcript never appear,
     * while equals, hashCode and copy still use every field.
     */
    override fun toString(): String {
        return "CallRuntimeState(prepared=$prepared, phase=$phase, direction=$direction, aiActive=$aiActive, " +
            "pendingAutoAnswer=$pendingAutoAnswer)"
    }
}
