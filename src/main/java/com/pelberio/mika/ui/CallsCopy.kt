/*
 * The call screens' text that has no string resource: direction labels, the AI-call, voice,
 * rules and live-call rows, and the settings dialogs. Plain text, not resources, like the other
 * copy objects. directionLabel gives the history's label for a call direction.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.calls.CallAutoAnswerStage
import com.pelberio.mika.calls.CallDirection
import com.pelberio.mika.calls.CallPhase

internal object CallsCopy {
    const val INCOMING = "Incoming"
    const val OUTGOING = "Outgoing"

    const val AI_CALLS = "AI calls"
    const val AI_CALLS_OFF = "Off. Turn on to let Mika answer and place calls."
    const val TURN_ON = "Turn on"
    const val TURN_OFF = "Turn off AI calls"
    const val TURN_OFF_DETAIL = "Calls go back to the system phone app"
    const val PREPARE = "Prepare"
    const val PREPARED = "Ready"
    const val NOT_PREPARED = "Not prepared yet"
    const val CREDENTIALS = "Voice service key"
    const val CONFIGURED = "Saved"
    const val NOT_CONFIGURED = "Not set"
    const val PROFILE = "Greeting and voice"
    const val AUDIO_VERIFIED = "Call audio checked"
    const val AUDIO_VERIFIED_DETAIL = "Confirm that callers hear Mika on this phone"
    const val PREFERRED_SIM = "Preferred SIM for calls"
    const val NO_SIMS = "No SIM can place carrier calls"

    const val AUTO_ANSWER = "Answer calls for me"
    const val AUTO_ANSWER_NEEDS = "Needs AI calls on, a voice service key and checked call audio"
    const val PAUSE_FOR = "Pause auto-answer"
    const val RESUME = "Resume"
    const val ALLOWED_CALLERS = "Who Mika answers"
    const val ALL_CALLERS = "Everyone"
    const val BYPASS = "Always ring for"
    const val NOBODY = "Nobody"

    const val LIVE_ANSWER = "Answer"
    const val LIVE_HANG_UP = "Hang up"
    const val LIVE_CANCEL_AUTO = "Don't auto-answer"
    const val LIVE_TAKE_OVER_FAILED = "This call can no longer be taken over"

    const val REUSE_TITLE = "Replace the current task?"
    const val REUSE_BODY = "The call task you are writing will be replaced."
    const val REUSE_CONFIRM = "Replace"

    const val API_KEY = "API key"
    const val APP_ID = "App ID (legacy)"
    const val ACCESS_KEY = "Access key (legacy)"
    const val CREDENTIALS_NOTE = "Fill in the API key, or both legacy fields. Leave all empty to remove the key."
    const val GREETING = "Greeting"
    const val PROMPT = "Extra instructions"
    const val SPEAKER = "Voice"
    const val MAX_SECONDS = "Longest call (seconds)"
    const val DELAY_SECONDS = "Answer after (seconds)"
    const val ALLOW_ALL = "Answer every caller"
    const val NUMBERS = "Numbers, one per line"

    fun count(size: Int): String = if (size == 1) "1 number" else "$size numbers"

    fun pauseMinutes(minutes: Int): String = if (minutes < 60) "$minutes min" else "${minutes / 60} h"

    fun phase(phase: CallPhase): String = when (phase) {
        CallPhase.IDLE -> "No call"
        CallPhase.DIALING -> "Dialing…"
        CallPhase.RINGING -> "Ringing"
        CallPhase.CONNECTING -> "Connecting…"
        CallPhase.ACTIVE -> "In call"
        CallPhase.HOLDING -> "On hold"
        CallPhase.DISCONNECTING -> "Ending…"
        CallPhase.UNKNOWN -> "Call state unknown"
    }

    fun stage(stage: CallAutoAnswerStage): String = when (stage) {
        CallAutoAnswerStage.OFF -> "Off"
        CallAutoAnswerStage.STANDBY -> "Waiting for calls"
        CallAutoAnswerStage.COUNTDOWN -> "Answering soon"
        CallAutoAnswerStage.PREPARING -> "Preparing to answer"
        CallAutoAnswerStage.ANSWERING -> "Answering"
        CallAutoAnswerStage.PAUSED -> "Paused"
        CallAutoAnswerStage.BLOCKED -> "Can't answer right now"
        CallAutoAnswerStage.BUSY -> "Busy with another call"
    }
}

/** Every direction other than incoming is labelled outgoing. */
@Composable
internal fun directionLabel(direction: CallDirection): String =
    if (direction == CallDirection.INCOMING) CallsCopy.INCOMING else CallsCopy.OUTGOING
