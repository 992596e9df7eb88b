/*
 * The call screens' direction labels, the AI-call, voice, rules and live-call rows, and the
 * settings dialogs, read from string resources on each access. directionLabel gives the history's
 * label for a call direction.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallAutoAnswerStage
import com.pelberio.mika.calls.CallDirection
import com.pelberio.mika.calls.CallPhase
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural

internal object CallsCopy {
    val INCOMING get() = tr(R.string.calls_incoming)
    val OUTGOING get() = tr(R.string.calls_outgoing)

    val AI_CALLS get() = tr(R.string.calls_ai_calls)
    val AI_CALLS_OFF get() = tr(R.string.calls_ai_calls_off)
    val TURN_ON get() = tr(R.string.calls_turn_on)
    val TURN_OFF get() = tr(R.string.calls_turn_off)
    val TURN_OFF_DETAIL get() = tr(R.string.calls_turn_off_detail)
    val PREPARE get() = tr(R.string.calls_prepare)
    val PREPARED get() = tr(R.string.calls_prepared)
    val NOT_PREPARED get() = tr(R.string.calls_not_prepared)
    val CREDENTIALS get() = tr(R.string.calls_credentials)
    val CONFIGURED get() = tr(R.string.calls_configured)
    val NOT_CONFIGURED get() = tr(R.string.calls_not_configured)
    val PROFILE get() = tr(R.string.calls_profile)
    val AUDIO_VERIFIED get() = tr(R.string.calls_audio_verified)
    val AUDIO_VERIFIED_DETAIL get() = tr(R.string.calls_audio_verified_detail)
    val PREFERRED_SIM get() = tr(R.string.calls_preferred_sim)
    val NO_SIMS get() = tr(R.string.calls_no_sims)

    val AUTO_ANSWER get() = tr(R.string.calls_auto_answer)
    val AUTO_ANSWER_NEEDS get() = tr(R.string.calls_auto_answer_needs)
    val PAUSE_FOR get() = tr(R.string.calls_pause_for)
    val RESUME get() = tr(R.string.calls_resume)
    val ALLOWED_CALLERS get() = tr(R.string.calls_allowed_callers)
    val ALL_CALLERS get() = tr(R.string.calls_all_callers)
    val BYPASS get() = tr(R.string.calls_bypass)
    val NOBODY get() = tr(R.string.calls_nobody)

    val LIVE_ANSWER get() = tr(R.string.calls_live_answer)
    val LIVE_HANG_UP get() = tr(R.string.calls_live_hang_up)
    val LIVE_CANCEL_AUTO get() = tr(R.string.calls_live_cancel_auto)
    val LIVE_TAKE_OVER_FAILED get() = tr(R.string.calls_live_take_over_failed)

    val REUSE_TITLE get() = tr(R.string.calls_reuse_title)
    val REUSE_BODY get() = tr(R.string.calls_reuse_body)
    val REUSE_CONFIRM get() = tr(R.string.calls_reuse_confirm)

    val API_KEY get() = tr(R.string.calls_api_key)
    val APP_ID get() = tr(R.string.calls_app_id)
    val ACCESS_KEY get() = tr(R.string.calls_access_key)
    val CREDENTIALS_NOTE get() = tr(R.string.calls_credentials_note)
    val GREETING get() = tr(R.string.calls_greeting)
    val PROMPT get() = tr(R.string.calls_prompt)
    val SPEAKER get() = tr(R.string.calls_speaker)
    val MAX_SECONDS get() = tr(R.string.calls_max_seconds)
    val DELAY_SECONDS get() = tr(R.string.calls_delay_seconds)
    val ALLOW_ALL get() = tr(R.string.calls_allow_all)
    val NUMBERS get() = tr(R.string.calls_numbers)

    fun count(size: Int): String = trPlural(R.plurals.calls_numbers_count, size, size)

    fun pauseMinutes(minutes: Int): String = if (minutes < 60) tr(R.string.calls_pause_minutes, minutes) else tr(R.string.calls_pause_hours, minutes / 60)

    fun phase(phase: CallPhase): String = when (phase) {
        CallPhase.IDLE -> tr(R.string.calls_phase_idle)
        CallPhase.DIALING -> tr(R.string.calls_phase_dialing)
        CallPhase.RINGING -> tr(R.string.calls_phase_ringing)
        CallPhase.CONNECTING -> tr(R.string.calls_phase_connecting)
        CallPhase.ACTIVE -> tr(R.string.calls_phase_active)
        CallPhase.HOLDING -> tr(R.string.calls_phase_holding)
        CallPhase.DISCONNECTING -> tr(R.string.calls_phase_disconnecting)
        CallPhase.UNKNOWN -> tr(R.string.calls_phase_unknown)
    }

    fun stage(stage: CallAutoAnswerStage): String = when (stage) {
        CallAutoAnswerStage.OFF -> tr(R.string.state_off)
        CallAutoAnswerStage.STANDBY -> tr(R.string.calls_stage_standby)
        CallAutoAnswerStage.COUNTDOWN -> tr(R.string.calls_stage_countdown)
        CallAutoAnswerStage.PREPARING -> tr(R.string.calls_stage_preparing)
        CallAutoAnswerStage.ANSWERING -> tr(R.string.calls_stage_answering)
        CallAutoAnswerStage.PAUSED -> tr(R.string.calls_stage_paused)
        CallAutoAnswerStage.BLOCKED -> tr(R.string.calls_stage_blocked)
        CallAutoAnswerStage.BUSY -> tr(R.string.calls_stage_busy)
    }
}

/** Every direction other than incoming is labelled outgoing. */
@Composable
internal fun directionLabel(direction: CallDirection): String =
    if (direction == CallDirection.INCOMING) CallsCopy.INCOMING else CallsCopy.OUTGOING
